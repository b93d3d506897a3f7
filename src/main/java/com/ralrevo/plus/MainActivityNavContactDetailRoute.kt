/*
 * Builds the contact-detail destination. It reads contactId from the back-stack entry and the
 * starting follow-up tab from shared state. It gives ContactDetailScreen callbacks that pop back
 * or push the edit, follow-up, relationship, list, notebook or other-contact routes. The caller
 * shares two MutableState objects with this route: followUpInitialTab is only read here, while
 * selectedCategoryId is written when a category is picked.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.navigation.Screen
import com.ralrevo.plus.ui.screens.ContactDetailScreen

internal class MainActivityNavContactDetailRoute(private val navController: NavHostController, private val selectedCategoryId: MutableState<Int?>, private val followUpInitialTab: MutableState<Int>) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing arguments bundle falls back to 0 as the contact id.
        val contactId = backStackEntry.arguments?.getInt("contactId") ?: 0
        // Reading .value during composition makes this route recompose whenever followUpInitialTab
        // changes.
        val followUpTab = followUpInitialTab.value
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // contactId is part of the key, so the lambda is rebuilt when the id changes. Without it,
        // the callback would keep navigating with a stale id.
        val onEditClick: () -> Unit = remember(navController, contactId) {
            { navController.navigate(Screen.EditContact.createRoute(contactId)) }
        }
        val onFollowUpClick: () -> Unit = remember(navController, contactId) {
            { navController.navigate(Screen.FollowUp.createRoute(contactId)) }
        }
        val onRelationshipClick: () -> Unit = remember(navController, contactId) {
            { navController.navigate(Screen.Relationships.createRoute(contactId)) }
        }
        val onContactListClick: () -> Unit = remember(navController) {
            { navController.navigate(Screen.ContactList.route) }
        }
        val onNotebookClick: () -> Unit = remember(navController) {
            { navController.navigate(Screen.Notebook.route) }
        }
        // Selecting a category stores it and returns to the previous screen
        val onCategoryClick: (Int?) -> Unit = remember(selectedCategoryId, navController) {
            { categoryId ->
                selectedCategoryId.value = categoryId
                navController.popBackStack()
            }
        }
        // Navigating without popping pushes a new detail entry above this one, so Back returns to
        // the current contact.
        val onNavigateToContact: (Int) -> Unit = remember(navController) {
            { id -> navController.navigate(Screen.ContactDetail.createRoute(id)) }
        }
        ContactDetailScreen(contactId, onBack, onEditClick, onFollowUpClick, onRelationshipClick, onContactListClick, onNotebookClick, onCategoryClick, onNavigateToContact = onNavigateToContact, initialFollowUpTab = followUpTab)
    }
}
