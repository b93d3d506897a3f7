/*
 * Edits a note's text and its set of linked contacts in one dialog. Contacts and categories stream
 * in from a ContactViewModel, and the note's stored links from NoteViewModel seed a map of
 * selected contact ids, which is handed to the picker's list items. The picker narrows allContacts
 * by the search text and then by the chosen category. Nothing is written here: onSave receives the
 * texts and the selected ids turned back into Contact objects.
 */
package com.ralrevo.plus.ui.screens

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.viewmodel.ContactViewModel
import com.ralrevo.plus.viewmodel.NoteViewModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Creates a note (note = null) or edits one: title, content and the linked contacts, picked from
 * the address book with search and a category filter. onSave receives the texts, the reminder time
 * it was given and the chosen contacts.
 */
@Composable
fun NoteEditDialog(
    note: Note?,
    viewModel: NoteViewModel,
    tempNoteId: Int? = null,
    reminderTime: Int? = null,
    onReminderTimeChange: (Int) -> Unit,
    onDismiss: () -> Unit,
    onSave: (title: String, content: String, reminderTime: Int?, selectedContacts: List<Contact>) -> Unit
) {
    // The factory needs the Application, taken from the composition's context; viewModel() keeps
    // one instance per ViewModelStoreOwner, so reopening the dialog under the same owner reuses it
    // and its loaded lists.
    val contactViewModel: ContactViewModel = viewModel(
        factory = ContactViewModel.Factory(LocalContext.current.applicationContext as Application)
    )
    val allContacts by contactViewModel.allContacts.collectAsState()
    val contactCategories by contactViewModel.categories.collectAsState()

    // Keyed on the note id: edits survive recomposition, but a different note, or a switch between
    // a note and null, starts again from that note's stored title and content.
    val title = remember(note?.id) { mutableStateOf(note?.title ?: "") }
    val content = remember(note?.id) { mutableStateOf(note?.content ?: "") }
    // Selected contact ids; the value is the link's remark, null for a newly picked contact.
    val selectedContacts = remember(note?.id) { mutableStateOf<Map<Int, String?>>(emptyMap()) }
    // Remembered so getContactsByNoteId runs once per note rather than on every recomposition,
    // which would give collectAsState a new flow each time; a new note gets a flow that stays an
    // empty list.
    val linkedContacts by remember(note?.id) {
        note?.let { viewModel.getContactsByNoteId(it.id) } ?: MutableStateFlow(emptyList())
    }.collectAsState()
    // Runs again for each new list of links and replaces the whole selection with it, using each
    // link's remark as the map value; for a new note the list is empty, so the selection starts
    // empty.
    LaunchedEffect(linkedContacts) {
        selectedContacts.value = linkedContacts.associate { it.contactId to it.remark }
    }

    // Picker state is not keyed on the note, so the open picker, the search text and the category
    // choice persist while this composable stays in composition.
    val showPicker = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val selectedCategoryId = remember { mutableStateOf<Int?>(null) }
    val categoryExpanded = remember { mutableStateOf(false) }
    // Reassigned on every recomposition, so the menu and the category label read the current
    // category list through one state object.
    val categories = remember { mutableStateOf(contactCategories) }
    categories.value = contactCategories

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (note == null) "新建笔记" else "编辑笔记") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    label = { Text("标题") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = content.value,
                    onValueChange = { content.value = it },
                    label = { Text("内容") },
                    minLines = 4,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count is the size of the id map, so it includes ids missing from
                    // allContacts, while the names below list only contacts found there; the two
                    // can differ while contacts load.
                    Text("关联联系人 (${selectedContacts.value.size})", style = MaterialTheme.typography.titleSmall)
                    TextButton(onClick = { showPicker.value = !showPicker.value }) {
                        Text(if (showPicker.value) "收起" else "选择联系人")
                    }
                }
                val selectedNames = allContacts.filter { selectedContacts.value.containsKey(it.id) }.joinToString("、") { it.name }
                if (selectedNames.isNotEmpty()) {
                    Text(selectedNames, style = MaterialTheme.typography.bodySmall, color = Color(0xFF666666))
                }
                if (showPicker.value) {
                    // Search by name, phone or company, then the category filter of the picker.
                    val filteredContacts = allContacts.filter { contact ->
                        searchQuery.value.isEmpty() ||
                            contact.name.contains(searchQuery.value, ignoreCase = true) ||
                            contact.phone?.contains(searchQuery.value) == true ||
                            contact.company?.contains(searchQuery.value, ignoreCase = true) == true
                    }
                    // The category filter is applied on top of the search: null shows everything,
                    // -1 shows contacts with no category, and any other value must equal
                    // categoryId; with id 3 chosen and "li" typed, only matching contacts in
                    // category 3 remain.
                    val shownContacts = when (selectedCategoryId.value) {
                        null -> filteredContacts
                        -1 -> filteredContacts.filter { it.categoryId == null }
                        else -> filteredContacts.filter { it.categoryId == selectedCategoryId.value }
                    }
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        label = { Text("搜索联系人") },
                        singleLine = true,
                        trailingIcon = { SearchClearButton(searchQuery) },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Box {
                        TextButton(onClick = { categoryExpanded.value = true }) {
                            // The label follows the same three cases, and an id missing from the
                            // current categories falls back to the all-contacts label.
                            Text(
                                when (selectedCategoryId.value) {
                                    null -> "全部联系人"
                                    -1 -> "未分类"
                                    else -> categories.value.find { it.id == selectedCategoryId.value }?.name ?: "全部联系人"
                                }
                            )
                        }
                        DropdownMenu(
                            expanded = categoryExpanded.value,
                            onDismissRequest = { categoryExpanded.value = false }
                        ) {
                            // The menu gets the list after the search filter but before the
                            // category filter, along with the category id, open-flag and category
                            // states.
                            MultiContactPickerMenu(filteredContacts, selectedCategoryId, categoryExpanded, categories)
                        }
                    }
                    // The height cap is needed because a LazyColumn inside the vertically
                    // scrolling Column would otherwise be measured with unbounded height, which
                    // Compose rejects; up to 260 dp of rows show and the rest scroll inside.
                    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp)) {
                        if (shownContacts.isEmpty()) {
                            item { MultiContactPickerEmptyText(searchQuery, selectedCategoryId) }
                        } else {
                            // The item content is built from the same shown list that sets the
                            // item count, so each index refers to the contact displayed at that
                            // position.
                            val itemContent = MultiContactItemContent(shownContacts, selectedContacts)
                            items(shownContacts.size) { index -> with(itemContent) { invoke(index) } }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    // A picked contact the list has not loaded yet is passed on by its id.
                    val contacts = selectedContacts.value.keys.map { id ->
                        allContacts.find { it.id == id } ?: Contact(id = id)
                    }
                    onSave(title.value.trim(), content.value, reminderTime, contacts)
                },
                enabled = title.value.isNotBlank() || content.value.isNotBlank()
            ) {
                // Save stays disabled until the title or the content has a non-blank character;
                // the title is trimmed on save, the content is passed as typed, and reminderTime
                // is forwarded unchanged.
                Text("保存")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        }
    )
}
