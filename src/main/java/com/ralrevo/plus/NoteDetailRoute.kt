/*
 * Hosts the note detail destination: it reads the note id from the back stack entry, renders
 * NoteDetailScreen with navigation callbacks, and layers a reminder dialog and an edit dialog over
 * it. Both dialogs are driven by flags remembered in this composition and also need selectedNote
 * to be non-null; that holder is handed to loadNoteState on entry and again before each edit.
 * Saving sends the edited note to the shared NoteViewModel at once, then passes the contact links
 * to saveNoteWithContacts in a coroutine while the dialog closes.
 */
package com.ralrevo.plus

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.navigation.Screen
import com.ralrevo.plus.ui.screens.NoteDetailScreen
import com.ralrevo.plus.ui.screens.NoteEditDialog
import com.ralrevo.plus.ui.screens.NoteReminderDialog
import com.ralrevo.plus.viewmodel.NoteViewModel
import kotlinx.coroutines.launch

/**
 * 便签详情路由处理器
 * 处理便签详情页面的路由导航和对话框管理
 */
class NoteDetailRoute(
    private val sharedNoteViewModel: NoteViewModel,
    private val navController: NavHostController,
    private val activity: MainActivity
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // 0 covers a missing argument bundle, and Bundle.getInt also returns 0 for an absent key.
        val noteId = backStackEntry.arguments?.getInt("noteId") ?: 0

        // 对话框显示状态管理
        val showReminderDialog = remember { mutableStateOf(false) }
        val showEditDialog = remember { mutableStateOf(false) }
        val selectedNote = remember { mutableStateOf<Note?>(null) }
        // Holds the completion callback from the last edit request until a save passes it to
        // saveNoteWithContacts.
        val editDialogCallback = remember { mutableStateOf<(() -> Unit)?>(null) }

        // The scope is tied to this composition, so coroutines started from it are cancelled when
        // the destination leaves composition.
        val scope = rememberCoroutineScope()

        // 加载便签数据
        LaunchedEffect(noteId) {
            // Reruns whenever noteId changes, restarting the load for the new id.
            loadNoteState(sharedNoteViewModel, noteId, selectedNote)
        }

        // UI事件处理
        val handleBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }

        val handleShowEditDialog: (() -> Unit) -> Unit = remember {
            { onComplete: () -> Unit ->
                editDialogCallback.value = onComplete
                // Reloaded first: the body may have been edited in place since the note was loaded.
                scope.launch {
                    // The flag is set only after this call returns, so the edit dialog opens with
                    // the freshly loaded note rather than the copy loaded on entry.
                    loadNoteState(sharedNoteViewModel, noteId, selectedNote)
                    showEditDialog.value = true
                }
            }
        }

        val handleNavigateToContactDetail =
            remember(navController) {
                { contactId: Int ->
                    navController.navigate(Screen.ContactDetail.createRoute(contactId))
                }
            }

        val handleShowReminderDialog = remember {
            { showReminderDialog.value = true }
        }

        val handleNavigateToContactList = remember(navController) {
            { navController.navigate(Screen.ContactList.route) }
        }

        // Keyed on noteId as well, because the route it builds embeds the id.
        val handleNavigateToReading = remember(navController, noteId) {
            { navController.navigate(Screen.NoteReading.createRoute(noteId)) }
        }

        // 渲染主界面
        NoteDetailScreen(
            noteId = noteId,
            onBack = handleBack,
            onRequestEdit = handleShowEditDialog,
            onNavigateToContactDetail = handleNavigateToContactDetail,
            onShowReminderDialog = handleShowReminderDialog,
            onNavigateToContactList = handleNavigateToContactList,
            onNavigateToReading = handleNavigateToReading,
            sharedNoteViewModel = sharedNoteViewModel
        )

        // 渲染提醒设置对话框
        if (showReminderDialog.value && selectedNote.value != null) {
            // Both the flag and the note are read as state, so a reminder request made before the
            // note loads shows the dialog once the note arrives.
            val note = selectedNote.value!!

            val handleDismissReminderDialog = remember {
                {
                    // Only the flag is cleared; selectedNote is kept for the next dialog.
                    showReminderDialog.value = false
                }
            }

            NoteReminderDialog(
                note = note,
                sharedNoteViewModel = sharedNoteViewModel,
                onDismiss = handleDismissReminderDialog
            )
        }

        // 渲染编辑对话框
        if (showEditDialog.value && selectedNote.value != null) {
            val note = selectedNote.value!!

            // The edit dialog has no reminder control: a note's reminder is set in NoteReminderDialog.
            val handleReminderTimeChanged = remember {
                { _: Int ->
                    // 提醒时间变化时不做处理
                }
            }

            val handleDismissEditDialog = remember {
                { showEditDialog.value = false }
            }

            // currentNote is read from the holder at save time, not taken from the note captured
            // when the dialog rendered.
            val handleSaveNote = remember(sharedNoteViewModel, scope, activity, noteId) {
                { title: String, content: String, reminderTime: Int?, selectedContacts: List<Contact> ->
                    val currentNote = selectedNote.value!!
                    // Only title and content change. Every other field keeps its loaded value.
                    val updatedNote = currentNote.copy(
                        title = title,
                        content = content
                    )
                    // The updated copy goes to the view model directly from the save handler; the
                    // contact save below runs later, inside the coroutine.
                    sharedNoteViewModel.updateNote(updatedNote)
                    
                    // 保存关联关系（使用协程）
                    scope.launch {
                        // Receives currentNote, the copy from before this edit, together with the
                        // selectedNote and callback holders.
                        saveNoteWithContacts(
                            activity = activity,
                            selectedContacts = selectedContacts,
                            sharedNoteViewModel = sharedNoteViewModel,
                            noteId = noteId,
                            note = currentNote,
                            selectedNote = selectedNote,
                            editDialogCallback = editDialogCallback
                        )
                    }
                    
                    // Closes the dialog right away, without waiting for the launched contact save
                    // to finish.
                    showEditDialog.value = false
                }
            }

            NoteEditDialog(
                note,
                sharedNoteViewModel,
                null,
                null,
                handleReminderTimeChanged,
                handleDismissEditDialog,
                handleSaveNote
            )
        }
    }
}
