/*
 * Shows the permission screen and, once it reports permissions handled, pops it off the back stack
 * to return to the previous destination.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ralrevo.plus.ui.screens.PermissionScreen

class MainActivityNavPermission(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        PermissionScreen(onPermissionsHandled = { navController.popBackStack() })
    }
}
