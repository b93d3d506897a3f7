/*
 * Maps the relationships destination to RelationshipScreen. It supplies the contactId argument, a
 * callback that pops back, and one that pushes another contact's detail screen.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.navigation.Screen
import com.ralrevo.plus.ui.screens.RelationshipScreen

internal class MainActivityNavRelationshipRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Falls back to 0 when the entry has no arguments, as the other contact routes do.
        val contactId = backStackEntry.arguments?.getInt("contactId") ?: 0
        val onNavigateBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // Keyed only on navController because the target id arrives as the lambda parameter, not
        // from this entry.
        val onNavigateToContact: (Int) -> Unit = remember(navController) {
            { id -> navController.navigate(Screen.ContactDetail.createRoute(id)) }
        }
        RelationshipScreen(contactId = contactId, onNavigateBack = onNavigateBack, onNavigateToContact = onNavigateToContact)
    }
}
