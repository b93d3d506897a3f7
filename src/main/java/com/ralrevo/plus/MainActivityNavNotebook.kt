/*
 * Renders the notebook destination, sending note clicks to the detail route for that id and
 * passing tab switches to the caller's handler, with the shared view model handed straight
 * through.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ralrevo.plus.navigation.Screen
import com.ralrevo.plus.ui.components.AppTab
import com.ralrevo.plus.ui.screens.NotebookScreen
import com.ralrevo.plus.viewmodel.NoteViewModel

class MainActivityNavNotebook(
    private val navController: NavHostController,
    private val navigateToTab: (AppTab) -> Unit,
    private val sharedNoteViewModel: NoteViewModel
) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        NotebookScreen(
            onNoteClick = { noteId -> navController.navigate(Screen.NoteDetail.createRoute(noteId)) },
            onNavigateToTab = navigateToTab,
            viewModel = sharedNoteViewModel
        )
    }
}
