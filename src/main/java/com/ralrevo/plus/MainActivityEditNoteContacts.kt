package com.ralrevo.plus

import androidx.compose.runtime.MutableState

import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteContactObx
import com.ralrevo.plus.viewmodel.NoteViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveNoteWithContacts(
    activity: MainActivity,
    selectedContacts: List<Contact>,
    sharedNoteViewModel: NoteViewModel,
    noteId: Int,
    note: Note,
    selectedNote: MutableState<Note?>,
    editDialogCallback: MutableState<(() -> Unit)?>
) {
    val context = activity.applicationContext
    val noteContactBox = ObjectBoxDatabase.getInstance(context).boxFor(NoteContactObx::class.java)

    // This snapshot is taken before removal. Both id sets come from it, so removals and
    // additions compare against the associations as they were before the edit.
    val currentContacts = withContext(Dispatchers.IO) {
        MainActivityCurrentContacts(noteContactBox, note).load()
    }
    val currentContactIds = currentContacts.map { it.contactId.toInt() }.toSet()
    // Only ids are compared, so a kept contact whose name changed is not rewritten.
    val newContactIds = selectedContacts.map { it.id }.toSet()

    // Remove associations for contacts that are no longer selected.
    withContext(Dispatchers.IO) {
        MainActivityContactsRemoval(currentContacts, newContactIds, noteContactBox).removeStaleContacts()
    }

    // Update associations:
    // Add new contacts that are not already associated with the note.
    selectedContacts.forEach { contact ->
        if (!currentContactIds.contains(contact.id)) {
            // join() waits for each add so the note reloaded below includes it.
            sharedNoteViewModel.addContactToNote(note.id, contact.id).join()
        }
    }

    // Refresh the note to ensure its contacts list is updated.
    val updatedNote = sharedNoteViewModel.getNoteById(noteId)
    selectedNote.value = updatedNote
    // Signal that editing is complete.
    editDialogCallback.value?.invoke()
    // Cleared after running so a later edit cannot fire the same callback again.
    editDialogCallback.value = null
}
