/*
 * Turns the add-contact navigation destination into an AddContactScreen call. It reads the
 * optional category and phone-number arguments from the back-stack entry and turns absent values
 * into null. It then passes them on with callbacks that either pop back or open the import, CSV
 * import or category-management routes.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.navigation.Screen
import com.ralrevo.plus.ui.screens.AddContactScreen

internal class MainActivityNavAddContactRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Missing optional arguments may arrive as the literal string "null"
        val categoryArg = backStackEntry.arguments?.getString("categoryId")
        // A blank or "null" argument gives null before parsing, and so does a non-numeric value:
        // "7" becomes 7, while "abc" becomes null through toIntOrNull.
        val initialCategoryId = if (categoryArg == null || categoryArg == "null" || categoryArg.isEmpty()) null else categoryArg.toIntOrNull()
        val phoneNumber = backStackEntry.arguments?.getString("phoneNumber")
        val initialPhoneNumber = if (phoneNumber == null || phoneNumber == "null" || phoneNumber.isEmpty()) null else phoneNumber
        // Each callback is remembered with navController as its key, so recomposition keeps the
        // same lambda until the controller changes.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        val onImportClick: () -> Unit = remember(navController) {
            { navController.navigate(Screen.ImportContacts.route) }
        }
        val onCsvImportClick: () -> Unit = remember(navController) {
            { navController.navigate(Screen.CsvImport.route) }
        }
        val onManageCategoriesClick: () -> Unit = remember(navController) {
            { navController.navigate(Screen.ManageCategories.route) }
        }
        // Arguments are passed by position, so their order must follow AddContactScreen's
        // parameter list.
        AddContactScreen(onBack, onImportClick, onCsvImportClick, onManageCategoriesClick, initialCategoryId, initialPhoneNumber)
    }
}
