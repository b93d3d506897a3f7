/*
 * Hosts SettingsScreen and turns its callbacks into actions: four navigate to fixed routes from
 * Screen, tab switching goes to the navigateToTab function supplied by the owner, and a theme
 * change recreates the hosting MainActivity. Every callback is remembered, so recomposition passes
 * the screen the same lambdas.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.navigation.Screen
import com.ralrevo.plus.ui.components.AppTab
import com.ralrevo.plus.ui.screens.SettingsScreen

/** 设置页路由入口，向页面提供分类、去重、导出、权限、切换标签和重建 Activity 的回调。 */
internal class SettingsDestination(
    private val navController: NavHostController,
    private val navigateToTab: (AppTab) -> Unit,
    private val activity: MainActivity
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Each navigate call pushes a new entry for that route on top of Settings, so going back
        // from it returns here.
        val onManageCategoriesClick: () -> Unit = remember(navController) {
            { navController.navigate(Screen.ManageCategories.route) }
        }
        val onDeduplicationClick: () -> Unit = remember(navController) {
            { navController.navigate(Screen.Deduplicate.route) }
        }
        val onExportContactsClick: () -> Unit = remember(navController) {
            { navController.navigate(Screen.ExportContacts.route) }
        }
        val onViewPermissionsClick: () -> Unit = remember(navController) {
            { navController.navigate(Screen.Permission.route) }
        }
        // Keyed on activity rather than navController; the Float from the screen is discarded, and
        // recreate() rebuilds the Activity so its whole UI is created again.
        val onSetTheme: (Float) -> Unit = remember(activity) {
            { _: Float -> activity.recreate() }
        }
        SettingsScreen(
            onManageCategoriesClick = onManageCategoriesClick,
            onDeduplicationClick = onDeduplicationClick,
            onExportContactsClick = onExportContactsClick,
            onViewPermissionsClick = onViewPermissionsClick,
            onNavigateToTab = navigateToTab,
            onSetTheme = onSetTheme
        )
    }
}
