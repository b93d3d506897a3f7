/*
 * Wires the call-history destination to CallHistoryScreen. Its add-contact and contact-click
 * events become navigation calls, and tab switches go to the navigateToTab function supplied by
 * the caller.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.navigation.Screen
import com.ralrevo.plus.ui.components.AppTab
import com.ralrevo.plus.ui.screens.CallHistoryScreen

internal class MainActivityNavCallHistoryRoute(private val navController: NavHostController, private val navigateToTab: (AppTab) -> Unit) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Passes null for the category and the tapped number for the phone argument, so the
        // add-contact route opens with that number and no preset category.
        val onAddContact: (String) -> Unit = remember(navController) {
            { phoneNumber -> navController.navigate(Screen.AddContact.createRoute(null, phoneNumber)) }
        }
        // Keyed only on navController because the contact id comes in as the lambda's parameter.
        val onContactClick: (Int) -> Unit = remember(navController) {
            { id -> navController.navigate(Screen.ContactDetail.createRoute(id)) }
        }
        CallHistoryScreen(onAddContact, onContactClick, navigateToTab)
    }
}
