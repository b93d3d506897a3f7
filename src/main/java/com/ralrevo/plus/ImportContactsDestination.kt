/*
 * Shows ImportContactsScreen with two exits, back and import finished, and both of them pop the
 * back stack to the previous destination.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.ui.screens.ImportContactsScreen

/** 联系人导入路由入口。 */
internal class ImportContactsDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val onBackClick: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // The Int the screen reports on completion is ignored; finishing an import leaves the
        // screen just as the back action does.
        val onImportComplete: (Int) -> Unit = remember(navController) {
            { _ -> navController.popBackStack() }
        }
        ImportContactsScreen(
            onBack = onBackClick,
            onImportComplete = onImportComplete
        )
    }
}
