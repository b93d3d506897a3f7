/*
 * Builds the notes list screen from view-model flows: either all notes or the selected category's
 * notes, narrowed by a case-insensitive search and shown as cards. Sort choices and category
 * selection are handed to the view model, so the order of the list comes from those flows and not
 * from code here. Local remembered holders chain the dialogs together: a long press sets
 * longClickMenuNote, its buttons pass the note to moveNote, deleteNote or reminderNote and then
 * clear themselves, and each of those holders opens its own dialog that writes through the view
 * model and resets the holder to null. Category editing follows the same holder-per-dialog
 * pattern.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteCategory
import com.ralrevo.plus.ui.components.AppBottomNavBar
import com.ralrevo.plus.ui.components.AppTab
import com.ralrevo.plus.utils.NotebookPrefs
import com.ralrevo.plus.viewmodel.NoteViewModel
import java.time.format.DateTimeFormatter

/** Colours offered for note categories. */
private val noteCategoryColors = listOf("#4CAF50", "#2196F3", "#FF9800", "#F44336", "#9C27B0", "#607D8B")

/**
 * The Notes tab: notes pinned first in the chosen order, filtered by category and by a search
 * over title, content and follow-up and comment text; a long press offers pin, move, reminder and
 * delete; the category menu also manages the note categories.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NotebookScreen(
    onNoteClick: (Int) -> Unit,
    onNavigateToTab: (AppTab) -> Unit,
    viewModel: NoteViewModel
) {
    // Read for NotebookPrefs in the bottom bar and passed to AddNoteFab.
    val context = LocalContext.current
    // The State object is kept as well as the delegated value, because CategoryDropdownContent
    // takes State objects rather than plain lists.
    val allNotesState = viewModel.allNotes.collectAsState()
    val allNotes by allNotesState
    // Read in three places: the selector label, the choice between the two note lists, and the
    // category given to a newly created note.
    val selectedCategoryIdState = viewModel.selectedCategoryId.collectAsState()
    val selectedCategoryNotes by viewModel.selectedCategoryNotes.collectAsState()
    val allNoteCategoriesState = viewModel.allNoteCategories.collectAsState()
    val categoryNoteCountState = viewModel.categoryNoteCount.collectAsState()
    // Keyed by note id; a note with no entry gets no reminder row on its card.
    val reminderDisplayCache by viewModel.reminderDisplayCache.collectAsState()
    // Maps note id to searchable follow-up text; a note that is missing from the map can still
    // match on its other fields.
    val followUpSearchIndex by viewModel.followUpSearchIndex.collectAsState()

    // Held with remember only, so the query is lost when the activity is recreated, while
    // showSearchBar, sortType and sortAscending, held with rememberSaveable, survive recreation.
    val searchQuery = remember { mutableStateOf("") }
    var showSearchBar by rememberSaveable { mutableStateOf(false) }
    // Values 0, 1 and 2 match the three sort options below. These start as 0 and descending here
    // and reach the view model only when an option is tapped, because this code never reads the
    // view model's sort back.
    var sortType by rememberSaveable { mutableStateOf(0) }
    var sortAscending by rememberSaveable { mutableStateOf(false) }
    val categoryExpanded = remember { mutableStateOf(false) }
    val showCategoryManager = remember { mutableStateOf(false) }
    // This code never assigns editingNote or tempNoteId itself; it only hands them to AddNoteFab
    // and NoteEditDialog.
    val editingNote = remember { mutableStateOf<Note?>(null) }
    val tempNoteId = remember { mutableStateOf<Int?>(null) }
    val showEditDialog = remember { mutableStateOf(false) }
    // A non-null note here opens the long-press action menu for that note.
    val longClickMenuNote = remember { mutableStateOf<Note?>(null) }
    val reminderNote = remember { mutableStateOf<Note?>(null) }
    // Each non-null value opens a matching dialog further down, and that dialog sets the value
    // back to null when it closes.
    var moveNote by remember { mutableStateOf<Note?>(null) }
    var deleteNote by remember { mutableStateOf<Note?>(null) }

    // No category selected shows every note; otherwise the view model's filtered list.
    val categoryNotes = if (selectedCategoryIdState.value == null) allNotes else selectedCategoryNotes
    // Trimming means "  abc " searches for "abc", and a query of only spaces counts as empty, so
    // the full category list is shown.
    val query = searchQuery.value.trim()
    // A null remark, or a note with no follow-up index entry, gives null, and null == true is
    // false, so that field simply fails to match. For example, the query "abc" matches a note
    // whose title is "x" when its remark is "ABC note".
    val displayNotes = if (query.isEmpty()) categoryNotes else categoryNotes.filter { note ->
        note.title.contains(query, ignoreCase = true) ||
            note.content.contains(query, ignoreCase = true) ||
            note.remark?.contains(query, ignoreCase = true) == true ||
            followUpSearchIndex[note.id]?.contains(query, ignoreCase = true) == true
    }
    // Rebuilt on each recomposition for the label and card lookups; if two categories shared an
    // id, associateBy would keep the last one.
    val categoriesById = allNoteCategoriesState.value.associateBy { it.id }

    // Setting contentWindowInsets to zero means paddingValues come only from the bars, and the top
    // bar applies the status-bar inset itself.
    Scaffold(
        topBar = {
            Column(
                Modifier
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .background(Color(0xFFF5F5F5))
                    .padding(start = 16.dp, top = 2.dp, end = 8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Bottom alignment together with the count's 4 dp bottom padding lines the
                    // small count text up under the large heading.
                    Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(text = "笔记", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                        // Counts displayNotes, so the number reflects the current category and
                        // search, not the total number of notes.
                        Text(
                            text = "共 ${displayNotes.size} 条",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF666666),
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                    }
                    // Closing the bar also clears the query, so the list goes back to unfiltered.
                    // Opening the bar starts with an empty query.
                    IconButton(onClick = {
                        showSearchBar = !showSearchBar
                        if (!showSearchBar) searchQuery.value = ""
                    }) {
                        Icon(
                            imageVector = if (showSearchBar) Icons.Default.Close else Icons.Default.Search,
                            contentDescription = "搜索笔记"
                        )
                    }
                }
                // The field is only composed while the bar is open; its text lives in searchQuery,
                // so the field itself holds no state of its own.
                if (showSearchBar) {
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        placeholder = { Text("搜索标题、内容、跟进与批注") },
                        singleLine = true,
                        trailingIcon = { SearchClearButton(searchQuery) },
                        modifier = Modifier.fillMaxWidth().padding(end = 8.dp)
                    )
                }
                // Sort options sit on the left and the category selector is pushed to the far end
                // by the weighted spacer.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Tapping the active option reverses its direction; another option starts
                    // newest first.
                    listOf("创建时间" to 0, "最新跟进" to 1, "最新批注" to 2).forEach { (optionTitle, optionIndex) ->
                        Text(
                            text = optionTitle + if (sortType == optionIndex) (if (sortAscending) "↑" else "↓") else "",
                            color = if (sortType == optionIndex) Color(0xFF2196F3) else Color(0xFF666666),
                            fontWeight = if (sortType == optionIndex) FontWeight.Bold else FontWeight.Normal,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier
                                .clickable {
                                    // This must run before sortType is updated, because it
                                    // compares against the old option. With type 1 descending,
                                    // tapping 1 gives type 1 ascending, and tapping 0 after that
                                    // gives type 0 descending. Swapping the two lines would
                                    // reverse the direction on every tap.
                                    sortAscending = if (sortType == optionIndex) !sortAscending else false
                                    sortType = optionIndex
                                    // Reads the two values just written in this lambda, so the
                                    // view model receives the new choice.
                                    viewModel.updateSortOptions(sortType, sortAscending)
                                }
                                .padding(vertical = 6.dp)
                        )
                    }
                    // The weighted spacer takes up the free width and pushes the category selector
                    // to the right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    // The Box gives the DropdownMenu an anchor, so the menu opens next to the
                    // selector.
                    Box {
                        Row(
                            modifier = Modifier.clickable { categoryExpanded.value = true }.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The id -1 is used as an "uncategorized" sentinel. An id that is not
                            // in categoriesById, for example a deleted category, falls back to the
                            // same text as null.
                            Text(
                                text = when (val id = selectedCategoryIdState.value) {
                                    null -> "全部"
                                    -1 -> "未分类"
                                    else -> categoriesById[id]?.name ?: "全部"
                                },
                                style = MaterialTheme.typography.bodyMedium,
                                color = Color(0xFF2196F3)
                            )
                            Icon(Icons.Default.ArrowDropDown, contentDescription = "分类")
                        }
                        // The menu is shown while categoryExpanded is true; tapping outside it
                        // sets the flag back to false.
                        DropdownMenu(
                            expanded = categoryExpanded.value,
                            onDismissRequest = { categoryExpanded.value = false }
                        ) {
                            // It receives the MutableState holders, so it can close the menu and
                            // open the category manager by writing to them.
                            CategoryDropdownContent(
                                viewModel,
                                categoryExpanded,
                                selectedCategoryIdState,
                                allNotesState,
                                allNoteCategoriesState,
                                categoryNoteCountState,
                                showCategoryManager
                            )
                        }
                    }
                }
            }
        },
        floatingActionButton = { AddNoteFab(context, editingNote, tempNoteId, showEditDialog) },
        bottomBar = {
            AppBottomNavBar(
                selected = AppTab.Notes,
                onTabSelected = onNavigateToTab,
                showNotes = NotebookPrefs.isNotebookEnabled(context)
            )
        },
        containerColor = Color(0xFFF5F5F5),
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        if (displayNotes.isEmpty()) {
            // An empty category with no query shows the first message; a non-empty query with no
            // matching note shows the second.
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
                Text(if (query.isEmpty()) "暂无笔记" else "没有匹配的笔记", color = Color(0xFF999999))
            }
        } else {
            // Only composed when there is at least one note, so the empty message and the list
            // never appear together.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by note id keeps each card's state attached to its note when the order
                // changes. Compose throws an exception if two items share a key, so ids must be
                // unique.
                items(displayNotes, key = { it.id }) { note ->
                    val reminderInfo = reminderDisplayCache[note.id]
                    // combinedClickable is the reason for the ExperimentalFoundationApi opt-in.
                    // Its tap and long-press handlers are objects built for each note.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = NoteDetailClick(onNoteClick, note),
                                onLongClick = OpenLongClickMenu(note, longClickMenuNote)
                            ),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The pinned badge only marks pinned notes; where they appear in
                                // the list depends on the order of the list the view model
                                // provides.
                                if (note.isPinned) {
                                    Text("置顶", color = Color(0xFFE53935), style = MaterialTheme.typography.labelSmall)
                                    Spacer(modifier = Modifier.width(6.dp))
                                }
                                // weight(1f) gives the title the remaining width, so a long title
                                // is cut with an ellipsis instead of pushing the category label
                                // off the card.
                                Text(
                                    text = note.title,
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f)
                                )
                                // Shown only when categoryId is non-null and found in the map, so
                                // an uncategorized note or an unknown id shows no dot and no name.
                                note.categoryId?.let { categoriesById[it] }?.let { category ->
                                    CategoryColorDot(category)
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text(category.name, style = MaterialTheme.typography.labelSmall, color = Color(0xFF666666))
                                }
                            }
                            // Empty content skips the preview, so the card does not leave a blank
                            // space.
                            if (note.content.isNotEmpty()) {
                                Text(
                                    text = note.content,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = Color(0xFF555555),
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Shows updatedAt whatever the sort option is, including sorting
                                // by creation time. The formatter is created again for each card
                                // on every recomposition.
                                Text(
                                    text = note.updatedAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Color(0xFF999999),
                                    modifier = Modifier.weight(1f)
                                )
                                // The == true check also smart-casts reminderInfo to non-null,
                                // which is why reminderText below can be read without a safe call.
                                if (reminderInfo?.hasActiveReminder == true) {
                                    Icon(
                                        Icons.Default.Notifications,
                                        contentDescription = "提醒",
                                        modifier = Modifier.size(14.dp),
                                        tint = Color(0xFF2196F3)
                                    )
                                    Text(reminderInfo.reminderText, style = MaterialTheme.typography.bodySmall, color = Color(0xFF2196F3))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 新建笔记
    if (showEditDialog.value) {
        // Arguments are positional, so their order must match NoteEditDialog's parameter list.
        NoteEditDialog(
            editingNote.value,
            viewModel,
            tempNoteId.value,
            null,
            {},
            { showEditDialog.value = false },
            { title, content, _, selectedContacts ->
                // A new note goes into the category being shown, if one is.
                val categoryId = selectedCategoryIdState.value?.takeIf { it > 0 }
                // takeIf { it > 0 } turns both null ("all") and -1 ("uncategorized") into null, so
                // only a real category id is stored. Contacts are linked in the callback, using
                // the id returned by the insert, and the dialog closes at once without waiting for
                // it.
                viewModel.insertNoteAsync(Note(title = title, content = content, categoryId = categoryId)) { id ->
                    selectedContacts.forEach { viewModel.addContactToNote(id.toInt(), it.id) }
                }
                showEditDialog.value = false
            }
        )
    }

    // 长按菜单
    val menuNote = longClickMenuNote.value
    // Each button hands the note on and then clears longClickMenuNote, so the menu closes in the
    // same recomposition in which the next dialog opens.
    if (menuNote != null) {
        AlertDialog(
            onDismissRequest = { longClickMenuNote.value = null },
            title = { Text(menuNote.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            text = {
                Column {
                    // Works on the note as it was when the menu opened; the button label also
                    // comes from that snapshot's isPinned.
                    TextButton(onClick = {
                        viewModel.togglePinNote(menuNote)
                        longClickMenuNote.value = null
                    }, modifier = Modifier.fillMaxWidth()) { Text(if (menuNote.isPinned) "取消置顶" else "置顶") }
                    // Moving is not done here; it only opens the move dialog below.
                    TextButton(onClick = {
                        moveNote = menuNote
                        longClickMenuNote.value = null
                    }, modifier = Modifier.fillMaxWidth()) { Text("移动到分类") }
                    // ShowReminderFor is given the reminderNote holder, which the reminder dialog
                    // at the end of this function watches.
                    TextButton(onClick = {
                        ShowReminderFor(reminderNote)(menuNote)
                        longClickMenuNote.value = null
                    }, modifier = Modifier.fillMaxWidth()) { Text("设置提醒") }
                    // Deleting needs a second confirmation in the dialog below.
                    TextButton(onClick = {
                        deleteNote = menuNote
                        longClickMenuNote.value = null
                    }, modifier = Modifier.fillMaxWidth()) { Text("删除", color = Color(0xFFE53935)) }
                }
            },
            confirmButton = {
                TextButton(onClick = { longClickMenuNote.value = null }) { Text("关闭") }
            }
        )
    }

    // Copied into a local val so the delegated var can be smart-cast to non-null inside the
    // dialog's lambdas.
    val noteToMove = moveNote
    if (noteToMove != null) {
        // The leading null entry stands for "uncategorized", so picking it passes a null id.
        // Picking the note's current category still calls moveNoteToCategory.
        AlertDialog(
            onDismissRequest = { moveNote = null },
            title = { Text("移动到分类") },
            text = {
                Column {
                    (listOf<NoteCategory?>(null) + allNoteCategoriesState.value).forEach { category ->
                        TextButton(onClick = {
                            viewModel.moveNoteToCategory(noteToMove.id, category?.id)
                            moveNote = null
                        }, modifier = Modifier.fillMaxWidth()) {
                            // The check mark appears where the ids are equal, and a note with a
                            // null categoryId is marked on the null entry. For example, a note in
                            // category 3 gets " ✓" only on the category whose id is 3.
                            Text(
                                (category?.name ?: "未分类") + if (noteToMove.categoryId == category?.id) " ✓" else ""
                            )
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { moveNote = null }) { Text("取消") } }
        )
    }

    // Copied into a local val for the same smart-cast reason as noteToMove.
    val noteToDelete = deleteNote
    if (noteToDelete != null) {
        // Deletion happens only on confirm; dismissing or cancelling just clears deleteNote.
        AlertDialog(
            onDismissRequest = { deleteNote = null },
            title = { Text("删除笔记") },
            text = { Text("确定要删除「${noteToDelete.title}」吗？其跟进、批注、提醒和关联联系人将一并删除。") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteNote(noteToDelete)
                    deleteNote = null
                }) { Text("删除", color = Color(0xFFE53935)) }
            },
            dismissButton = { TextButton(onClick = { deleteNote = null }) { Text("取消") } }
        )
    }

    // The dialog stays open until its dismiss callback clears reminderNote.
    val noteForReminder = reminderNote.value
    if (noteForReminder != null) {
        NoteReminderDialog(noteForReminder, viewModel) { reminderNote.value = null }
    }

    // Gets the current category list each time it recomposes, so its rows follow additions and
    // deletions made through the view model.
    if (showCategoryManager.value) {
        NoteCategoryManagerDialog(viewModel, allNoteCategoriesState.value) { showCategoryManager.value = false }
    }
}

/**
 * Adds, renames, recolours and deletes note categories. Deleting one leaves its notes
 * uncategorized.
 */
@Composable
private fun NoteCategoryManagerDialog(
    viewModel: NoteViewModel,
    categories: List<NoteCategory>,
    onDismiss: () -> Unit
) {
    // The category being edited; id 0 stands for a new one.
    var editing by remember { mutableStateOf<NoteCategory?>(null) }
    // A non-null value opens the delete confirmation below; it is cleared on confirm or cancel.
    var deleting by remember { mutableStateOf<NoteCategory?>(null) }
    // This list dialog stays composed while the edit and delete dialogs are open on top of it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("管理分类") },
        text = {
            Column {
                // Tapping a row opens the editor for that category, and the trash icon asks for
                // deletion instead.
                categories.forEach { category ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { editing = category }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CategoryColorDot(category)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(category.name, modifier = Modifier.weight(1f))
                        IconButton(onClick = { deleting = category }, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Default.Delete, contentDescription = "删除分类", tint = Color(0xFF999999))
                        }
                    }
                }
                // Appears in place of the rows only when there are no categories.
                if (categories.isEmpty()) {
                    Text("暂无分类", color = Color(0xFF999999))
                }
            }
        },
        confirmButton = { TextButton(onClick = { editing = NoteCategory(id = 0, name = "") }) { Text("新建分类") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("完成") } }
    )

    // Copied into a local val so the delegated var can be smart-cast inside the lambdas.
    val category = editing
    if (category != null) {
        // Keyed on category, so opening a different category, or the blank new one, resets the
        // name and colour fields instead of keeping earlier edits.
        var name by remember(category) { mutableStateOf(category.name) }
        // For a new entry this starts from NoteCategory's default colour, because the confirm
        // button above sets only id and name.
        var color by remember(category) { mutableStateOf(category.color) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(if (category.id == 0) "新建分类" else "编辑分类") },
            text = {
                Column {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("分类名称") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A swatch is outlined only when its string equals color exactly, so a
                        // stored colour that is not one of these six strings leaves every swatch
                        // unmarked until one is tapped.
                        noteCategoryColors.forEach { option ->
                            Box(
                                modifier = Modifier
                                    .size(28.dp)
                                    .clip(CircleShape)
                                    .background(Color(option.toColorInt()))
                                    .border(if (option == color) 3.dp else 0.dp, Color(0xFF333333), CircleShape)
                                    .clickable { color = option }
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (category.id == 0) {
                            // Save is enabled only when the name is not blank, so the trimmed name
                            // is never empty; for example "  Work " is saved as "Work".
                            viewModel.addNoteCategory(name.trim(), color)
                        } else {
                            // copy keeps the id and any other fields, so only the name and colour
                            // change.
                            viewModel.updateNoteCategory(category.copy(name = name.trim(), color = color))
                        }
                        editing = null
                    },
                    enabled = name.isNotBlank()
                ) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("取消") } }
        )
    }

    // Copied into a local val for the smart cast; the category is deleted only when the confirm
    // button is pressed.
    val categoryToDelete = deleting
    if (categoryToDelete != null) {
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("删除分类") },
            text = { Text("删除「${categoryToDelete.name}」后，其中的笔记将变为未分类。") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteNoteCategory(categoryToDelete)
                    deleting = null
                }) { Text("删除", color = Color(0xFFE53935)) }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("取消") } }
        )
    }
}
