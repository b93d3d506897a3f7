package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.navigation.Screen
import com.ralrevo.plus.ui.components.AppTab
import com.ralrevo.plus.ui.screens.ContactListScreen
import kotlinx.coroutines.yield

/**
 * 联系人列表路由入口。
 */
internal class ContactListDestination(
    private val selectedCategoryIdDelegate: MutableState<Int?>,
    private val navController: NavHostController,
    private val navigateToTab: (AppTab) -> Unit
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Reading through the delegate subscribes this composable to the state, so a category
        // change recomposes it and re-keys the effect below.
        val selectedCategoryId by selectedCategoryIdDelegate
        // 所选分类变化时重新执行副作用
        LaunchedEffect(selectedCategoryId) { rememberSelectedCategory(selectedCategoryIdDelegate) }

        // Keyed on navController, so recompositions reuse the same lambda and ContactListScreen
        // gets a stable callback.
        val onContactClick: (Int) -> Unit = remember(navController) {
            { contactId -> navController.navigate(Screen.ContactDetail.createRoute(contactId)) }
        }
        // categoryId may be null; it is passed to createRoute as is.
        val onAddClick: (Int?) -> Unit = remember(navController) {
            { categoryId -> navController.navigate(Screen.AddContact.createRoute(categoryId)) }
        }
        val onManageCategoriesClick: () -> Unit = remember(navController) {
            { navController.navigate(Screen.ManageCategories.route) }
        }
        // Follows the current value of selectedCategoryIdDelegate on every recomposition.
        ContactListScreen(
            selectedCategoryId = selectedCategoryId,
            onContactClick = onContactClick,
            onAddContactClick = onAddClick,
            onCategoriesClick = onManageCategoriesClick,
            onNavigateToTab = navigateToTab
        )
    }
}

/**
 * The category handed over by the contact detail (its category tap) has been applied by
 * ContactListScreen, which keeps it in its own saved state; the hand-over is cleared so that a
 * later return to the list keeps what the user picked there.
 */
internal suspend fun rememberSelectedCategory(selectedCategoryId: MutableState<Int?>) {
    if (selectedCategoryId.value != null) {
        yield()
        selectedCategoryId.value = null
    }
}
