/*
 * Renders NoteReadingScreen for the note id carried in the back stack entry, passing it the shared
 * NoteViewModel and a back action that pops the navigation stack.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.ui.screens.NoteReadingScreen
import com.ralrevo.plus.viewmodel.NoteViewModel

/**
 * 便签阅读路由处理器
 * 处理便签阅读页面的路由导航
 */
class NoteReadingRoute(
    private val navController: NavHostController,
    private val sharedNoteViewModel: NoteViewModel
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument bundle falls back to 0, and Bundle.getInt also yields 0 when the key
        // is absent, so the screen always receives an Int.
        val noteId = backStackEntry.arguments?.getInt("noteId") ?: 0

        // 返回操作
        val handleBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }

        NoteReadingScreen(
            noteId = noteId,
            onBack = handleBack,
            sharedNoteViewModel = sharedNoteViewModel
        )
    }
}
