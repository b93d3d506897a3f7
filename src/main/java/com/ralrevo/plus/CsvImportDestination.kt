/*
 * Shows CsvImportScreen for its route; its only callback pops the back stack, returning to
 * whichever destination opened the import.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.ui.screens.CsvImportScreen

/** CSV 导入路由入口。 */
internal class CsvImportDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Remembered per navController, giving the screen one stable lambda across recompositions
        // rather than a new one each pass.
        val onBackClick: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        CsvImportScreen(
            onBackClick = onBackClick
        )
    }
}
