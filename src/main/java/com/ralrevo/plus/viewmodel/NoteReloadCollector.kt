/*
 * Reloads the view model's notes and reminders each time the flow emits, ignoring the emitted Int.
 */
package com.ralrevo.plus.viewmodel

import kotlinx.coroutines.flow.FlowCollector

private class NoteReloadCollector(private val viewModel: NoteViewModel) :
    FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.loadNotesAndReminders()
    }
}
