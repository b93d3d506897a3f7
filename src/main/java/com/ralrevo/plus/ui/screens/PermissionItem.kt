/*
 * One permission entry: display text and icon, the permission name if any, whether it is granted,
 * and an optional settings action.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class PermissionItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val permission: String?,
    val isGranted: Boolean,
    val isSystemPermission: Boolean = false,
    val settingsAction: String? = null
)
