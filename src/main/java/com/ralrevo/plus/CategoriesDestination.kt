/*
 * Shows CategoriesScreen for its route and returns to the previous destination when the screen
 * asks to go back.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.ui.screens.CategoriesScreen

/** 分类管理路由入口。 */
internal class CategoriesDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Keyed on navController, so recompositions hand the screen the same lambda;
        // popBackStack's Boolean result is dropped.
        val onBackClick: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        CategoriesScreen(
            onBackClick = onBackClick
        )
    }
}
