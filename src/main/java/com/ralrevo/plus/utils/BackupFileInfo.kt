/*
 * Holds one backup file's Uri, display name and last-modified time as an immutable value.
 */
package com.ralrevo.plus.utils

import android.net.Uri

data class BackupFileInfo(
    val uri: Uri,
    val name: String,
    val lastModified: Long
)
