/*
 * Maps the edit-contact destination to EditContactScreen. It passes the contactId argument along
 * with one callback that pops back and one that opens category management.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.navigation.Screen
import com.ralrevo.plus.ui.screens.EditContactScreen

internal class MainActivityNavEditContactRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A null arguments bundle gives 0, and Bundle.getInt also returns 0 when the key is
        // absent.
        val contactId = backStackEntry.arguments?.getInt("contactId") ?: 0
        // Remembered per navController, so the screen gets a stable lambda across recompositions.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // The category menu's 管理分类 entry opens category management, as on the add screen.
        val onManageCategoriesClick: () -> Unit = remember(navController) {
            { navController.navigate(Screen.ManageCategories.route) }
        }
        EditContactScreen(contactId, onBack, onManageCategoriesClick)
    }
}
