/*
 * Shows the locally stored contacts with three filters (a category picker, a free-text search and
 * a switch that hides contacts already found in the phone address book) and lets the user
 * multi-select them for batch actions from a bottom sheet: CSV export, writing into the system
 * contacts, deletion and moving to a category. All screen state lives in remembered MutableState
 * holders, and the three filter values are written to SharedPreferences by keyed LaunchedEffects
 * so the next visit restores them. filteredContacts is recomputed from the collected contact list
 * and the filters; both export paths send the selection intersected with that list, while delete
 * and move use the whole selected id set. Writing to the system contacts passes through a
 * permission check, a conflict dialog that picks a ConflictMode and, for ASK_EACH, a per-contact
 * dialog that resumes the IO coroutine through a CompletableDeferred. ActionSheetContent and
 * ActionMenuItem draw the sheet and its four tiles.
 */
package com.ralrevo.plus.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.viewmodel.CategoryViewModel
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Name of the SharedPreferences file private to this screen; the three keys below store the filter
 * values restored on the next visit.
 */
private const val EXPORT_FILTER_PREFS = "export_contacts_prefs"

/**
 * Holds the search text exactly as typed, untrimmed; trimming happens only when the list is
 * filtered.
 */
private const val KEY_EXPORT_SEARCH = "search_query"

/**
 * Holds the chosen category id; a missing key means no category filter (the "全部" option), because
 * a null Int cannot be stored.
 */
private const val KEY_EXPORT_CATEGORY_ID = "selected_category_id"

/**
 * Holds the state of the switch that hides contacts already present in the phone address book; it
 * reads as false when the key is absent.
 */
private const val KEY_EXPORT_FILTER_EXISTING = "filter_existing"

/**
 * Entry composable for the export screen; onBack is called only by the top bar arrow, and both
 * view models default to instances built by their factories from the current LocalContext.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportContactsScreen(
    onBack: () -> Unit,
    viewModel: ContactViewModel = viewModel(factory = ContactViewModel.Factory(LocalContext.current)),
    categoryViewModel: CategoryViewModel = viewModel(factory = CategoryViewModel.Factory(LocalContext.current))
) {
    // The same context serves the preference lookup, the permission checks, the toasts and the
    // export helpers.
    val context = LocalContext.current
    // Coroutines for delete, move and export start from this scope, so they are cancelled once the
    // screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // These State snapshots are read inside remember keys and labels, so each new emission from a
    // flow recomposes and refilters the list.
    val contactsState = viewModel.allContacts.collectAsState()
    val totalCountState = viewModel.totalCount.collectAsState()
    val categoriesState = categoryViewModel.allCategories.collectAsState()
    // Contact counts keyed by category id; any id missing from the map is shown as 0 in the picker
    // and in the move dialog.
    val categoryCountsState = viewModel.categoryContactCounts.collectAsState()
    // Shown only beside the "未分组" option in the move dialog.
    val ungroupedCountState = viewModel.ungroupedContactCount.collectAsState()

    // Remembered so the preferences object is fetched once while the screen stays in composition,
    // not on every recomposition.
    val preferences = remember {
        context.getSharedPreferences(EXPORT_FILTER_PREFS, Context.MODE_PRIVATE)
    }
    // Restores the last search; orEmpty turns a null result from getString into an empty query,
    // which matches every contact.
    val searchQuery = androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf(
            preferences.getString(KEY_EXPORT_SEARCH, "").orEmpty()
        )
    }
    val selectedCategoryId = androidx.compose.runtime.remember {
        // Int.MIN_VALUE marks "no stored id": a stored 7 restores as 7, while a missing key
        // returns MIN_VALUE, which takeUnless maps to null, the "全部" filter.
        val storedId = preferences.getInt(KEY_EXPORT_CATEGORY_ID, Int.MIN_VALUE)
        androidx.compose.runtime.mutableStateOf(storedId.takeUnless { it == Int.MIN_VALUE })
    }
    // Selected contact ids. The set survives filter changes, so it can hold ids that the current
    // filters hide; those count in "已选" and are deleted or moved, but never exported.
    val selectedContacts = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(setOf<Int>()) }
    val showPermissionDialog = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // The conflict dialog draws only while this flag is true and conflictContacts is non-empty;
    // both are handed to checkDuplicatesAndExport to fill.
    val showConflictDialog = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val conflictContacts = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(emptyList<Contact>()) }
    // Starts as SKIP_ALL and keeps the last choice while the screen stays in composition; it is
    // not saved to preferences.
    val conflictMode = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(ConflictMode.SKIP_ALL) }
    // 逐个确认：正在询问的冲突联系人及其回答（true 覆盖，false 跳过）
    val askOverwrite = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<Pair<Contact, kotlinx.coroutines.CompletableDeferred<Boolean>>?>(null) }
    // Keeps the contacts picked before the CSV document picker opens, because the launcher
    // callback receives only the chosen uri.
    val pendingExportContacts = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<List<Contact>?>(null) }
    // Restores the switch that hides contacts already in the phone address book.
    val filterExistingContacts = androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf(preferences.getBoolean(KEY_EXPORT_FILTER_EXISTING, false))
    }

    // Keyed on the query, so every keystroke restarts the effect and queues an asynchronous write
    // through apply.
    androidx.compose.runtime.LaunchedEffect(searchQuery.value) {
        preferences.edit().putString(KEY_EXPORT_SEARCH, searchQuery.value).apply()
    }
    // A null selection removes the key rather than storing a value, so the next restore yields
    // MIN_VALUE and therefore null.
    androidx.compose.runtime.LaunchedEffect(selectedCategoryId.value) {
        val editor = preferences.edit()
        val selected = selectedCategoryId.value
        if (selected != null) {
            editor.putInt(KEY_EXPORT_CATEGORY_ID, selected)
        } else {
            editor.remove(KEY_EXPORT_CATEGORY_ID)
        }
        editor.apply()
    }
    // Persists the switch whenever it flips, including the restored value on the first
    // composition.
    androidx.compose.runtime.LaunchedEffect(filterExistingContacts.value) {
        preferences.edit()
            .putBoolean(KEY_EXPORT_FILTER_EXISTING, filterExistingContacts.value)
            .apply()
    }
    // Drop a saved category that no longer exists
    androidx.compose.runtime.LaunchedEffect(categoriesState.value) {
        // An empty category list never clears the saved id; only a non-empty list that lacks it
        // does. Example: saved id 9 with categories {1, 3} resets to null, but with an empty list
        // id 9 stays.
        val selectedId = selectedCategoryId.value
        if (selectedId != null && categoriesState.value.isNotEmpty() &&
            categoriesState.value.none { it.id == selectedId }
        ) {
            selectedCategoryId.value = null
        }
    }

    // Ids of local contacts that refreshExistingContacts detects in the phone address book; the
    // set stays empty until a detection has run.
    val existingContactIds = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(emptySet<Int>()) }
    // Passed together with existingContactIds to every refreshExistingContacts call.
    val isDetecting = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val showDeleteConfirmDialog = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val isDeleting = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // Blocking progress dialog for both export paths; its text comes from exportingMessage, set
    // just before the flag.
    val showExportingDialog = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val showMoveToGroupDialog = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val showActionSheet = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // skipPartiallyExpanded makes the action sheet open straight to full height.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val exportingMessage = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf("") }
    // While true, the move dialog buttons are disabled and the confirm button shows a spinner.
    val isMovingContacts = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }

    // Recomputed only when one of the five keys changes: the contact list, the query, the
    // category, the switch or the detected id set.
    val filteredContacts = androidx.compose.runtime.remember(
        contactsState.value,
        searchQuery.value,
        selectedCategoryId.value,
        filterExistingContacts.value,
        existingContactIds.value
    ) {
        // Example: the query " 138 " trims to "138" and matches a phone "13800001111"; a blank
        // query matches everything.
        val query = searchQuery.value.trim()
        // A contact is kept only when all three checks pass. For each nullable field,
        // ?.contains(...) == true turns a null field into a non-match instead of an error.
        contactsState.value.filter { contact ->
            val matchesSearch = query.isEmpty() ||
                contact.name.contains(query, ignoreCase = true) ||
                contact.phone?.contains(query, ignoreCase = true) == true ||
                contact.company?.contains(query, ignoreCase = true) == true ||
                contact.position?.contains(query, ignoreCase = true) == true ||
                contact.email?.contains(query, ignoreCase = true) == true ||
                contact.address?.contains(query, ignoreCase = true) == true ||
                contact.birthday?.contains(query, ignoreCase = true) == true ||
                contact.remark?.contains(query, ignoreCase = true) == true
            // A null selection means all categories; otherwise the ids must be equal, so contacts
            // without a category appear only under "全部".
            val matchesCategory = selectedCategoryId.value == null ||
                contact.categoryId == selectedCategoryId.value
            // With the switch off every contact passes; with it on, ids in existingContactIds are
            // dropped. An empty set hides nothing, so the switch has no effect before detection
            // has run.
            val passesExistingFilter = !filterExistingContacts.value ||
                !existingContactIds.value.contains(contact.id)
            matchesSearch && matchesCategory && passesExistingFilter
        }
    }

    // On a grant, detection starts at once; on a denial nothing happens, existingContactIds stays
    // empty and the hide switch filters nothing.
    val readContactsPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            refreshExistingContacts(
                coroutineScope,
                isDetecting,
                context,
                contactsState,
                existingContactIds
            )
        }
    }

    // Runs once on first composition: loads the per-category counts, then detects existing
    // contacts if READ_CONTACTS is already held, and otherwise asks for it, which leads to the
    // callback above.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        viewModel.loadCategoryContactCounts()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            refreshExistingContacts(
                coroutineScope,
                isDetecting,
                context,
                contactsState,
                existingContactIds
            )
        } else {
            readContactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
        }
    }

    // Used only from the permission dialog. On a grant it repeats the export path that the sheet
    // runs when WRITE_CONTACTS is already held; on a denial nothing happens.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // Only selected contacts still visible under the current filters are exported; a
            // selected id hidden by a filter is left out.
            val contactsToExport = filteredContacts.filter { selectedContacts.value.contains(it.id) }
            exportingMessage.value = "正在导出到通讯录..."
            showExportingDialog.value = true
            checkDuplicatesAndExport(
                coroutineScope,
                context,
                showExportingDialog,
                conflictContacts,
                showConflictDialog,
                contactsToExport
            )
        }
    }

    // Opens the system create-document picker for a text/csv file; uri is null when the user backs
    // out.
    val csvCreateLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        val contactsToExport = pendingExportContacts.value
        // Either missing value ends the flow: the progress dialog closes with no toast.
        if (uri == null || contactsToExport == null) {
            showExportingDialog.value = false
            return@rememberLauncherForActivityResult
        }
        // The file is written on the IO dispatcher; the result then returns to Main, where state
        // may be changed and the toast shown.
        coroutineScope.launch(Dispatchers.IO) {
            val success = exportContactsToCsv(context, uri, contactsToExport)
            withContext(Dispatchers.Main) {
                showExportingDialog.value = false
                Toast.makeText(context, if (success) "导出成功" else "导出失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Only the top inner padding is applied; the list reserves bottom room itself and the FAB adds
    // its own navigation bar padding.
    androidx.compose.material3.Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("导出联系人") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { paddingValues ->
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                .padding(top = paddingValues.calculateTopPadding())
        ) {
            // Stacks the filter controls, the selection bar, the scrolling list and a bottom
            // spacer that keeps the last row clear of the FAB.
            androidx.compose.foundation.layout.Column(
                modifier = androidx.compose.ui.Modifier.fillMaxSize()
            ) {
                androidx.compose.foundation.layout.Column(
                    modifier = androidx.compose.ui.Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 0.dp)
                ) {
                    // Open state of the category dropdown, local to this block.
                    val expanded = remember { mutableStateOf(false) }
                    // Example: category 3 named "客户" with count 12 gives "客户 (12)"; a selected id
                    // 9 found in neither list nor map falls back to the name "全部" and the count 0,
                    // giving "全部 (0)".
                    val selectedCategoryLabel = remember(
                        selectedCategoryId.value,
                        categoriesState.value,
                        categoryCountsState.value,
                        totalCountState.value
                    ) {
                        val selectedId = selectedCategoryId.value
                        if (selectedId != null) {
                            val name = categoriesState.value.firstOrNull { it.id == selectedId }?.name ?: "全部"
                            "$name (${categoryCountsState.value[selectedId] ?: 0})"
                        } else {
                            "全部 (${totalCountState.value})"
                        }
                    }
                    // A tap on the anchor toggles the menu; choosing an item or dismissing closes
                    // it.
                    ExposedDropdownMenuBox(
                        expanded = expanded.value,
                        onExpandedChange = { expanded.value = !expanded.value }
                    ) {
                        // Read-only anchor for the menu, so the empty onValueChange never matters;
                        // menuAnchor ties the popup position to this field.
                        OutlinedTextField(
                            value = selectedCategoryLabel,
                            onValueChange = { },
                            readOnly = true,
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth()
                        )
                        ExposedDropdownMenu(
                            expanded = expanded.value,
                            onDismissRequest = { expanded.value = false }
                        ) {
                            // Clears the category filter; its count is the total, not the sum of
                            // the per-category counts.
                            DropdownMenuItem(
                                text = { Text("全部 (${totalCountState.value})") },
                                onClick = {
                                    selectedCategoryId.value = null
                                    expanded.value = false
                                }
                            )
                            // Categories appear in the order the flow emits them, while the move
                            // dialog sorts its list by name.
                            categoriesState.value.forEach { category ->
                                DropdownMenuItem(
                                    text = { Text("${category.name} (${categoryCountsState.value[category.id] ?: 0})") },
                                    onClick = {
                                        selectedCategoryId.value = category.id
                                        expanded.value = false
                                    }
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // Each keystroke updates the query, which both refilters the list and triggers
                    // the preference write above.
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("搜索联系人") },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        Text("过滤已存在手机通讯录联系人", style = MaterialTheme.typography.bodyMedium)
                        // Switching on with no detected ids starts a detection; a populated set is
                        // reused as is, and switching off leaves the set in place for later.
                        Switch(
                            checked = filterExistingContacts.value,
                            onCheckedChange = { isChecked ->
                                filterExistingContacts.value = isChecked
                                if (isChecked && existingContactIds.value.isEmpty()) {
                                    refreshExistingContacts(
                                        coroutineScope,
                                        isDetecting,
                                        context,
                                        contactsState,
                                        existingContactIds
                                    )
                                }
                            }
                        )
                    }
                }

                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    androidx.compose.foundation.layout.Row(
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        // Checked only when the visible list is non-empty and every visible id is
                        // selected, so an empty list shows an unchecked box.
                        Checkbox(
                            checked = filteredContacts.isNotEmpty() && filteredContacts.all { selectedContacts.value.contains(it.id) },
                            onCheckedChange = { checked ->
                                if (checked) {
                                    // Checking replaces the whole selection with the visible ids,
                                    // dropping ids chosen under other filters; unchecking empties
                                    // it, hidden ids included.
                                    selectedContacts.value = filteredContacts.map { it.id }.toSet()
                                } else {
                                    selectedContacts.value = emptySet()
                                }
                            }
                        )
                        Text("全选")
                    }

                    // Inverts within the visible list: visible {1,2,3} with selection {2,5}
                    // becomes {1,3}, and the hidden id 5 is dropped.
                    TextButton(
                        onClick = {
                            val target = filteredContacts.map { it.id }.toSet()
                            selectedContacts.value = target - selectedContacts.value
                        }
                    ) {
                        Text("反选")
                    }

                    Spacer(modifier = Modifier.weight(1f))

                    // Counts the whole selection, including ids that the current filters hide.
                    Text(
                        "已选 ${selectedContacts.value.size}条",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // weight(1f) gives the list all the height left between the controls and the
                // bottom spacer.
                LazyColumn(
                    modifier = androidx.compose.ui.Modifier.weight(1f),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(
                        horizontal = 16.dp,
                        vertical = 8.dp
                    )
                ) {
                    // A row tap toggles by isSelected as read in this composition; the set then
                    // changes and the row recomposes with the new value.
                    items(filteredContacts) { contact ->
                        val isSelected = selectedContacts.value.contains(contact.id)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    selectedContacts.value = if (isSelected) {
                                        selectedContacts.value - contact.id
                                    } else {
                                        selectedContacts.value + contact.id
                                    }
                                }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The checkbox uses the checked value it receives rather than
                            // isSelected, so it ends in the same state as a row tap.
                            Checkbox(
                                checked = isSelected,
                                onCheckedChange = { checked ->
                                    selectedContacts.value = if (checked) {
                                        selectedContacts.value + contact.id
                                    } else {
                                        selectedContacts.value - contact.id
                                    }
                                }
                            )
                            Column {
                                Text(contact.name)
                                contact.phone?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                            }
                        }
                    }
                }

                // 88dp reserved at the bottom so the floating button never covers the last
                // contact.
                androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(88.dp))
            }

            // The button only opens the sheet; each sheet action checks the selection itself.
            androidx.compose.material3.FloatingActionButton(
                onClick = { showActionSheet.value = true },
                modifier = androidx.compose.ui.Modifier
                    .align(androidx.compose.ui.Alignment.BottomEnd)
                    .navigationBarsPadding()
                    .padding(end = 16.dp, bottom = 18.dp),
                containerColor = Color(0xFF1976D2),
                contentColor = Color.White,
                shape = CircleShape
            ) {
                Icon(Icons.Default.MoreVert, contentDescription = "批量操作")
            }
        }
    }

    if (showActionSheet.value) {
        // Hides the sheet with its animation and clears the flag only once the sheet is really
        // gone, so a hide that is interrupted keeps the sheet composed.
        val hideSheet: () -> Unit = remember(coroutineScope, sheetState) {
            {
                coroutineScope.launch { sheetState.hide() }.invokeOnCompletion {
                    if (!sheetState.isVisible) {
                        showActionSheet.value = false
                    }
                }
            }
        }
        // A swipe or outside tap clears the flag directly, with no animation step.
        ModalBottomSheet(
            onDismissRequest = { showActionSheet.value = false },
            sheetState = sheetState,
            containerColor = MaterialTheme.colorScheme.surface,
            tonalElevation = 4.dp
        ) {
            // The four callbacks are, in order, CSV export, write to system contacts, delete and
            // move; each hides the sheet first, then answers an empty selection with a toast.
            ActionSheetContent(
                selectedContacts.value.size,
                {
                    hideSheet()
                    if (selectedContacts.value.isEmpty()) {
                        Toast.makeText(context, "请先选择要导出的联系人", Toast.LENGTH_SHORT).show()
                    } else {
                        // The list is stored before the picker opens, because csvCreateLauncher
                        // reads it back from pendingExportContacts when the uri arrives.
                        pendingExportContacts.value = filteredContacts.filter { selectedContacts.value.contains(it.id) }
                        exportingMessage.value = "正在导出CSV文件..."
                        showExportingDialog.value = true
                        // The suggested file name includes the current time in milliseconds; the
                        // user may rename it in the picker.
                        csvCreateLauncher.launch("业务通讯录_" + System.currentTimeMillis() + ".csv")
                    }
                },
                {
                    hideSheet()
                    if (selectedContacts.value.isEmpty()) {
                        Toast.makeText(context, "请先选择要导出的联系人", Toast.LENGTH_SHORT).show()
                    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        val contactsToExport = filteredContacts.filter { selectedContacts.value.contains(it.id) }
                        exportingMessage.value = "正在导出到通讯录..."
                        showExportingDialog.value = true
                        checkDuplicatesAndExport(
                            coroutineScope,
                            context,
                            showExportingDialog,
                            conflictContacts,
                            showConflictDialog,
                            contactsToExport
                        )
                    } else {
                        // Without the permission, a rationale dialog appears first; its button
                        // launches permissionLauncher.
                        showPermissionDialog.value = true
                    }
                },
                {
                    // Deletion is never started directly; it waits for the confirmation dialog.
                    hideSheet()
                    if (selectedContacts.value.isEmpty()) {
                        Toast.makeText(context, "请先选择要删除的联系人", Toast.LENGTH_SHORT).show()
                    } else {
                        showDeleteConfirmDialog.value = true
                    }
                },
                {
                    hideSheet()
                    if (selectedContacts.value.isEmpty()) {
                        Toast.makeText(context, "请先选择要移动的联系人", Toast.LENGTH_SHORT).show()
                    } else {
                        showMoveToGroupDialog.value = true
                    }
                }
            )
        }
    }

    // Rationale for WRITE_CONTACTS; only the "授权" button triggers the system request.
    if (showPermissionDialog.value) {
        AlertDialog(
            onDismissRequest = { showPermissionDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        showPermissionDialog.value = false
                        permissionLauncher.launch(Manifest.permission.WRITE_CONTACTS)
                    }
                ) {
                    Text("授权")
                }
            },
            dismissButton = {
                TextButton(onClick = { showPermissionDialog.value = false }) {
                    Text("取消")
                }
            },
            title = { Text("需要权限") },
            text = { Text("导出到通讯录需要写入联系人权限") }
        )
    }

    // Needs both the flag and at least one conflicting contact; with an empty list nothing is
    // shown even if the flag is set.
    if (showConflictDialog.value && conflictContacts.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { showConflictDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        showConflictDialog.value = false
                        showExportingDialog.value = true
                        exportingMessage.value = "正在导出到通讯录..."
                        val contactsToExport = filteredContacts.filter { selectedContacts.value.contains(it.id) }
                        coroutineScope.launch(Dispatchers.IO) {
                            // Writes the whole selection with the mode chosen below, on the IO
                            // dispatcher; the mode decides what happens to the conflicting ones.
                            val success = exportContactsToSystem(context, contactsToExport, conflictMode.value) { contact ->
                                val answer = kotlinx.coroutines.CompletableDeferred<Boolean>()
                                // The question is published on Main so the askOverwrite dialog can
                                // show; await then suspends this IO coroutine until a button or a
                                // dismiss completes the deferred.
                                withContext(Dispatchers.Main) { askOverwrite.value = contact to answer }
                                answer.await()
                            }
                            // Runs after every export attempt, success or failure: the progress
                            // dialog closes and the result is toasted.
                            withContext(Dispatchers.Main) {
                                showExportingDialog.value = false
                                Toast.makeText(context, if (success) "导出成功" else "导出失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                ) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConflictDialog.value = false }) {
                    Text("取消")
                }
            },
            title = { Text("联系人冲突") },
            text = {
                Column {
                    Text("检测到以下联系人已存在于系统通讯录中：")
                    Spacer(modifier = Modifier.height(8.dp))
                    // Lists at most five names; with 8 conflicts, five lines are shown, followed
                    // by "... 还有 3 个重复".
                    conflictContacts.value.take(5).forEach { contact ->
                        Text("- " + contact.name + " (" + (contact.phone ?: "") + ")")
                    }
                    if (conflictContacts.value.size > 5) {
                        Text("... 还有 " + (conflictContacts.value.size - 5) + " 个重复")
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("请选择处理方式：")
                    // The radio rows only change conflictMode; nothing is written until "确定" is
                    // pressed.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = conflictMode.value == ConflictMode.SKIP_ALL,
                            onClick = { conflictMode.value = ConflictMode.SKIP_ALL }
                        )
                        Text("全部跳过")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = conflictMode.value == ConflictMode.OVERWRITE_ALL,
                            onClick = { conflictMode.value = ConflictMode.OVERWRITE_ALL }
                        )
                        Text("全部覆盖")
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(
                            selected = conflictMode.value == ConflictMode.ASK_EACH,
                            onClick = { conflictMode.value = ConflictMode.ASK_EACH }
                        )
                        Text("逐个确认")
                    }
                }
            }
        )
    }

    // One dialog per pending question. Every way out clears the state and completes the deferred,
    // with dismissal counted as skip (false), so the waiting export coroutine always resumes.
    askOverwrite.value?.let { (contact, answer) ->
        AlertDialog(
            onDismissRequest = { askOverwrite.value = null; answer.complete(false) },
            confirmButton = { Button(onClick = { askOverwrite.value = null; answer.complete(true) }) { Text("覆盖") } },
            dismissButton = { TextButton(onClick = { askOverwrite.value = null; answer.complete(false) }) { Text("跳过") } },
            text = { Text(contact.name + " (" + (contact.phone ?: "") + ") 已存在，是否覆盖？") }
        )
    }

    // Confirms a batch delete of the whole selection, hidden ids included, as the count in the
    // text shows.
    if (showDeleteConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        showDeleteConfirmDialog.value = false
                        isDeleting.value = true
                        coroutineScope.launch(Dispatchers.IO) {
                            // Deletes every selected id, including ids the current filters hide.
                            viewModel.deleteContacts(selectedContacts.value.toList())
                            withContext(Dispatchers.Main) {
                                isDeleting.value = false
                                // The selection is cleared only after the delete returns, so the
                                // list never keeps ids that are gone.
                                selectedContacts.value = emptySet()
                                Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    enabled = !isDeleting.value
                ) {
                    if (isDeleting.value) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Text("删除")
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirmDialog.value = false }) {
                    Text("取消")
                }
            },
            title = { Text("确认删除") },
            text = { Text("确定要删除选中的 ${selectedContacts.value.size} 个联系人吗？") }
        )
    }

    // Move dialog; its target choice lives only while the dialog is composed.
    if (showMoveToGroupDialog.value) {
        // The target starts as null, meaning ungrouped, and the effect resets it to null each time
        // the dialog opens.
        val tempTargetCategoryId = remember { mutableStateOf<Int?>(null) }
        LaunchedEffect(showMoveToGroupDialog.value) {
            if (showMoveToGroupDialog.value) {
                tempTargetCategoryId.value = null
            }
        }
        AlertDialog(
            onDismissRequest = { showMoveToGroupDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        val targetCategoryId = tempTargetCategoryId.value
                        showMoveToGroupDialog.value = false
                        isMovingContacts.value = true
                        val contactIds = selectedContacts.value.toList()
                        val targetName = if (targetCategoryId != null) {
                            categoriesState.value.firstOrNull { it.id == targetCategoryId }?.name ?: "未分组"
                        } else {
                            "未分组"
                        }
                        coroutineScope.launch(Dispatchers.IO) {
                            // A null target is passed on unchanged; per the row label, that
                            // removes the contacts from their category.
                            viewModel.moveContactsToCategory(contactIds, targetCategoryId)
                            withContext(Dispatchers.Main) {
                                isMovingContacts.value = false
                                selectedContacts.value = emptySet()
                                Toast.makeText(context, "已移动到$targetName", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    enabled = !isMovingContacts.value
                ) {
                    if (isMovingContacts.value) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Text("确定")
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showMoveToGroupDialog.value = false },
                    enabled = !isMovingContacts.value
                ) {
                    Text("取消")
                }
            },
            title = { Text("移动到分组") },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        "已选择 ${selectedContacts.value.size} 个联系人，请选择目标分组：",
                        color = Color(0xFF666666),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    val ungroupedSelected = tempTargetCategoryId.value == null &&
                        categoriesState.value.map { it.id }.contains(tempTargetCategoryId.value)
                    // Both the whole row and its radio button set the target to null.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { tempTargetCategoryId.value = null }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = tempTargetCategoryId.value == null,
                            onClick = { tempTargetCategoryId.value = null }
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("未分组（移除分组）")
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                            "(" + ungroupedCountState.value + ")",
                            color = Color(0xFF999999),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    HorizontalDivider()
                    // Categories are listed sorted by name, each with its count from the map, or 0
                    // when the map has no entry.
                    categoriesState.value.sortedBy { it.name }.forEach { category: Category ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { tempTargetCategoryId.value = category.id }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = tempTargetCategoryId.value == category.id,
                                onClick = { tempTargetCategoryId.value = category.id }
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(category.name, style = MaterialTheme.typography.bodyMedium)
                            Spacer(modifier = Modifier.weight(1f))
                            Text(
                                "(" + (categoryCountsState.value[category.id] ?: 0) + ")",
                                color = Color(0xFF999999),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        HorizontalDivider()
                    }
                }
            }
        )
    }

    // Cannot be dismissed by the user: the dismiss callback and buttons are empty, and only the
    // export completion paths clear the flag.
    if (showExportingDialog.value) {
        AlertDialog(
            onDismissRequest = { },
            confirmButton = { },
            dismissButton = { },
            title = { Text("请稍候") },
            text = {
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp)
                ) {
                    androidx.compose.material3.CircularProgressIndicator()
                    Text(exportingMessage.value)
                }
            }
        )
    }
}

/**
 * 底部操作面板内容
 */
@Composable
private fun ActionSheetContent(
    selectedCount: Int,
    onExport: () -> Unit,
    onExportToCallLog: () -> Unit,
    onDelete: () -> Unit,
    onMoveToGroup: () -> Unit
) {
    // Exactly one of these two values is non-null: a count label when something is selected,
    // otherwise a hint.
    val selectedText = if (selectedCount > 0) "已选 $selectedCount 条" else null
    val disabledHint = if (selectedCount > 0) null else "请先选择联系人"

    // Padding is start 16, top 8, end 16 and bottom 40, given partly by position and partly by
    // name.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp, top = 8.dp, 16.dp, bottom = 40.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // 拖拽指示条
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // A 40 by 4 dp rounded bar at reduced alpha.
            Surface(
                modifier = Modifier
                    .width(40.dp)
                    .height(4.dp),
                shape = RoundedCornerShape(2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
            ) {}
        }

        Spacer(modifier = Modifier.height(16.dp))

        // The title shows the count only when selectedCount is positive, e.g. "批量操作（已选 3 条）".
        Text(
            text = if (selectedText != null) "批量操作（$selectedText）" else "批量操作",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
        if (disabledHint != null) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "· $disabledHint",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // All four tiles are enabled only when selectedCount > 0; the screen callbacks still
            // check for an empty selection themselves.
            ActionMenuItem(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Add,
                title = "导出CSV",
                description = "导出为.CSV表格",
                enabled = selectedCount > 0,
                iconColor = Color(0xFF1976D2),
                bgColor = Color(0xFFE8F0FE),
                onClick = onExport
            )
            // Wired by the screen to the callback that writes the selection into the phone address
            // book.
            ActionMenuItem(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Person,
                title = "导出到通讯录",
                description = "写入手机通讯录",
                enabled = selectedCount > 0,
                iconColor = Color(0xFF2196F3),
                bgColor = Color(0xFFE3F2FD),
                onClick = onExportToCallLog
            )
        }

        Spacer(modifier = Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The delete tile leads only to the confirmation dialog, never to an immediate delete.
            ActionMenuItem(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Delete,
                title = "删除联系人",
                description = "删除所选联系人",
                enabled = selectedCount > 0,
                iconColor = Color(0xFFD32F2F),
                bgColor = Color(0xFFFDECEA),
                onClick = onDelete
            )
            ActionMenuItem(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Share,
                title = "移到分组",
                description = "批量移动到分组",
                enabled = selectedCount > 0,
                iconColor = Color(0xFF388E3C),
                bgColor = Color(0xFFE8F5E9),
                onClick = onMoveToGroup
            )
        }
    }
}

// Accessors for the state holders of the export contacts screen.

private fun exportContactsScreenLambda0(state: androidx.compose.runtime.State<List<com.ralrevo.plus.data.model.Contact>>): List<com.ralrevo.plus.data.model.Contact> {
    // Returns the current snapshot; read during composition, it subscribes the caller to later
    // changes.
    return state.value
}

 fun exportContactsScreenLambda1(state: androidx.compose.runtime.State<Int>): Int {
    return state.value
}

 fun exportContactsScreenLambda2(state: androidx.compose.runtime.State<List<com.ralrevo.plus.data.model.Category>>): List<com.ralrevo.plus.data.model.Category> {
    return state.value
}

 fun exportContactsScreenLambda3(state: androidx.compose.runtime.State<Map<Int?, Int>>): Map<Int?, Int> {
    return state.value
}

private fun exportContactsScreenLambda4(state: androidx.compose.runtime.State<Int>): Int {
    return state.value
}

/**
 * Assigns through the MutableState, so readers in composition recompose.
 */
private fun exportContactsScreenLambda8(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

 fun exportContactsScreenLambda11(state: androidx.compose.runtime.MutableState<Int?>, it: Int?) {
    state.value = it
}

 fun exportContactsScreenLambda14(state: androidx.compose.runtime.MutableState<Set<Int>>, it: Set<Int>) {
    state.value = it
}

 fun exportContactsScreenLambda23(state: androidx.compose.runtime.MutableState<List<com.ralrevo.plus.data.model.Contact>>, it: List<com.ralrevo.plus.data.model.Contact>) {
    state.value = it
}

private fun exportContactsScreenLambda26(state: androidx.compose.runtime.MutableState<ConflictMode>, it: ConflictMode) {
    state.value = it
}

 fun exportContactsScreenLambda29(state: androidx.compose.runtime.MutableState<List<com.ralrevo.plus.data.model.Contact>>, it: List<com.ralrevo.plus.data.model.Contact>) {
    state.value = it
}

 fun exportContactsScreenLambda39(state: androidx.compose.runtime.MutableState<Set<Int>>, it: Set<Int>) {
    state.value = it
}

private fun exportContactsScreenLambda60(state: androidx.compose.runtime.MutableState<String>, it: String) {
    state.value = it
}

private fun exportContactsScreenLambda88(state: androidx.compose.runtime.MutableState<Int?>, it: Int?) {
    state.value = it
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.ActionMenuItem(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    title: String,
    description: String,
    enabled: Boolean,
    iconColor: Color,
    bgColor: Color,
    onClick: () -> Unit
) {
    // 0.38 alpha dims the background, icon and texts alike when the tile is disabled.
    val alpha = if (enabled) 1f else 0.38f
    // With enabled false, clickable ignores taps, so onClick runs only for an enabled tile.
    Surface(
        modifier = modifier
            .height(108.dp)
            .then(
                if (enabled) Modifier.clickable(onClick = onClick)
                else Modifier.clickable(enabled = false, onClick = onClick)
            ),
        shape = RoundedCornerShape(16.dp),
        color = bgColor.copy(alpha = alpha)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // The icon badge keeps a faint tint even when the tile is disabled: 0.15 alpha when
            // enabled, 0.1 when not.
            Surface(
                modifier = Modifier.size(36.dp),
                shape = RoundedCornerShape(10.dp),
                color = iconColor.copy(alpha = if (enabled) 0.15f else 0.1f)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // A null description keeps the icon out of accessibility output; only the
                    // title and description texts are announced.
                    Icon(
                        icon,
                        contentDescription = null,
                        tint = iconColor.copy(alpha = alpha),
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
            // Title and description sit at the bottom of the tile, because SpaceBetween pushes
            // them away from the badge.
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha)
                )
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha)
                )
            }
        }
    }
}
