package com.ralrevo.plus

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteContactObx
import com.ralrevo.plus.viewmodel.NoteViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivityEditNoteContacts(
    private val activity: MainActivity,
    private val selectedContacts: List<Pair<Int, String>>,
    private val viewModel: NoteViewModel,
    private val noteId: Int,
    private val noteToUpdate: Note,
    private val currentNoteDelegate: MutableState<Note?>,
    private val onEditCompleteCallbackDelegate: MutableState<(() -> Unit)?>
) {

    suspend operator fun invoke() {
        val context = activity.applicationContext
        val noteContactBox = ObjectBoxDatabase.getInstance(context).boxFor(NoteContactObx::class.java)

        // This snapshot is taken before removal. Both id sets come from it, so removals and
        // additions compare against the associations as they were before the edit.
        val currentContacts = withContext(Dispatchers.IO) {
            MainActivityCurrentContacts(noteContactBox, noteToUpdate).load()
        }
        val currentContactIds = currentContacts.map { it.contactId.toInt() }.toSet()
        // Only ids are compared, so a kept contact whose name changed is not rewritten.
        val newContactIds = selectedContacts.map { it.first }.toSet()

        // Remove associations for contacts that are no longer selected.
        withContext(Dispatchers.IO) {
            MainActivityContactsRemoval(currentContacts, newContactIds, noteContactBox).removeStaleContacts()
        }

        // Update associations:
        // Add new contacts that are not already associated with the note.
        selectedContacts.forEach { (contactId, contactName) ->
            if (!currentContactIds.contains(contactId)) {
                // join() waits for each add so the note reloaded below includes it.
                viewModel.addContactToNote(noteToUpdate.id, contactId, contactName).join()
            }
        }

        // Refresh the note to ensure its contacts list is updated.
        val updatedNote = viewModel.getNoteById(noteId)
        currentNoteDelegate.value = updatedNote
        // Signal that editing is complete.
        onEditCompleteCallbackDelegate.value?.invoke()
        // Cleared after running so a later edit cannot fire the same callback again.
        onEditCompleteCallbackDelegate.value = null
    }
}
