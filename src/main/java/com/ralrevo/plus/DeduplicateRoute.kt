/*
 * Builds the navigation destination for DeduplicateScreen: when invoked inside a nav graph it
 * renders that screen and wires the screen's back action to pop the controller's back stack.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.ui.screens.DeduplicateScreen

class DeduplicateRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }

        DeduplicateScreen(
            onBack = onBack
        )
    }
}
