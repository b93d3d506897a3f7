/*
 * Hosts ManageCategoriesScreen as a navigation destination and holds the NavHostController, so the
 * screen's back action pops the back stack without the screen touching navigation itself.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.ui.screens.ManageCategoriesScreen

class ManageCategoriesRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Keyed on the controller, so the same lambda instance survives recompositions.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }

        ManageCategoriesScreen(
            onBack = onBack
        )
    }
}
