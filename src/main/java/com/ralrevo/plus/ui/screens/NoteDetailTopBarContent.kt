/*
 * Builds the note detail screen's top app bar. The title area gets the note, the time-info and
 * reminder dialog flags and the reminder list, a back icon calls onBack, and the action area gets
 * the navigation callbacks plus the shared menu, refresh and dialog states. This composable keeps
 * no state of its own: each MutableState belongs to the caller and is passed on as is.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteReminder

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NoteDetailTopBarContent(
    currentNote: Note,
    showTimeInfoDialog: MutableState<Boolean>,
    showReminderDialog: MutableState<Boolean>,
    reminders: MutableState<List<NoteReminder>>,
    onBack: () -> Unit,
    onNavigateToReading: () -> Unit,
    showMoreMenu: MutableState<Boolean>,
    onEdit: (() -> Unit) -> Unit,
    onNavigateToContacts: () -> Unit,
    refreshCounter: MutableState<Int>,
    showDeleteConfirm: MutableState<Boolean>,
    showAddFollowUpDialog: MutableState<Boolean>
) {
    // onBack goes to both the navigation icon and the action area.
    TopAppBar(
        title = { NoteTitleContent(currentNote, showTimeInfoDialog, showReminderDialog, reminders) },
        navigationIcon = {
            BackNavigationIcon(onBack)
        },
        actions = {
            TopBarActions(onNavigateToReading, showMoreMenu, onEdit, onBack, onNavigateToContacts, refreshCounter, showDeleteConfirm, showAddFollowUpDialog)
        }
    )
}
