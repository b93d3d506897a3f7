/*
 * Shows ExportContactsScreen and pops the back stack when the screen reports onBack, so leaving
 * the export returns to the previous entry.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.ui.screens.ExportContactsScreen

/** 联系人导出路由入口。 */
internal class ExportContactsDestination(
    private val navController: NavHostController
) {

    /**
     * Called with the destination's animation scope and back stack entry, as a Navigation Compose
     * content lambda is.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val onBackClick: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        ExportContactsScreen(
            onBack = onBackClick
        )
    }
}
