/*
 * Imports contacts from a CSV file in steps. The document picker stores the chosen Uri and its
 * display name, and an effect keyed on that Uri reads the header row on the IO dispatcher and
 * auto-detects a column mapping. The user can then adjust the mapping, name prefix, target
 * category and skip-existing switch. CsvImportButton builds a preview. The import button checks
 * that the name and phone columns are mapped and then hands all the state to importCsvContacts,
 * which fills the progress and result counters. All of this is remembered MutableState passed by
 * reference to the helper composables, and isImporting blocks picking a new file while an import
 * runs.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.utils.CsvImporter
import com.ralrevo.plus.viewmodel.CategoryViewModel
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * CSV/Excel 导入页面：选择文件 → 自动识别并手动调整列映射 → 姓名前缀 → 目标分类 → 跳过已存在号码 → 预览 → 导入（进度与结果）
 */
@Composable
fun CsvImportScreen(
    onBackClick: () -> Unit,
    viewModel: ContactViewModel = viewModel(factory = ContactViewModel.Factory(LocalContext.current)),
    categoryViewModel: CategoryViewModel = viewModel(factory = CategoryViewModel.Factory(LocalContext.current))
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val categories = categoryViewModel.allCategories.collectAsState()

    val selectedFileUri = remember { mutableStateOf<Uri?>(null) }
    val fileName = remember { mutableStateOf("") }
    val csvHeaders = remember { mutableStateOf<List<String>>(emptyList()) }
    // Column indexes into the header row; -1 means the column is not imported.
    val columnMapping = remember { mutableStateOf(CsvImporter.CsvColumnMapping()) }
    // Index of the one mapping dropdown that is open, or null when all are closed. A single shared
    // value means opening one menu closes any other.
    val expandedMappingMenu = remember { mutableStateOf<Int?>(null) }
    val namePrefix = remember { mutableStateOf("") }
    // Holds the text while the prefix dialog is open. It is seeded from namePrefix each time the
    // dialog opens, so cancelling leaves namePrefix unchanged.
    val tempPrefix = remember { mutableStateOf("") }
    val showPrefixDialog = remember { mutableStateOf(false) }
    val selectedCategoryId = remember { mutableStateOf<Int?>(null) }
    val categoryMenuExpanded = remember { mutableStateOf(false) }
    // Skipping numbers that already exist is on by default.
    val enableDeduplication = remember { mutableStateOf(true) }
    val previewContacts = remember { mutableStateOf<List<Contact>>(emptyList()) }
    val showPreview = remember { mutableStateOf(false) }
    val isImporting = remember { mutableStateOf(false) }
    // Progress and result counters are written by importCsvContacts and read by the button label
    // and the result dialog.
    val importProgress = remember { mutableStateOf(0) }
    val importTotal = remember { mutableStateOf(0) }
    val importSuccessCount = remember { mutableStateOf(0) }
    val importSkipCount = remember { mutableStateOf(0) }
    val importErrors = remember { mutableStateOf<List<String>>(emptyList()) }
    val showImportResult = remember { mutableStateOf(false) }

    // The callback ignores a cancelled pick and any pick made during an import.
    val fileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
        CsvFilePickerCallback(context, scope, selectedFileUri, fileName, isImporting)
    )

    // 选择文件后读取表头并自动识别列
    LaunchedEffect(selectedFileUri.value) {
        // A null Uri means nothing has been picked yet, so nothing is read.
        val uri = selectedFileUri.value ?: return@LaunchedEffect
        // Any preview shown belongs to the previous file, so it is hidden before the new headers
        // load.
        showPreview.value = false
        try {
            // File reading runs on the IO dispatcher; the results are assigned back on the
            // composition's dispatcher.
            val headers = withContext(Dispatchers.IO) { CsvImporter.readCsvHeaders(context, uri) }
            csvHeaders.value = headers
            // The mapping is replaced by one guessed from the header names, and the user can still
            // override it in the dropdowns.
            columnMapping.value = CsvImporter.autoDetectColumns(headers)
        } catch (e: Exception) {
            // With empty headers, the mapping, options and import sections below are hidden until
            // a readable file is picked.
            csvHeaders.value = emptyList()
            Toast.makeText(context, "读取文件失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("导入CSV/Excel") },
                navigationIcon = { CsvImportScreenBackIcon(onBackClick)() }
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentPadding = PaddingValues(16.dp)
        ) {
            item {
                CsvImportFileItem(fileLauncher, isImporting, selectedFileUri)()
                if (fileName.value.isNotEmpty()) {
                    Text(fileName.value, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (csvHeaders.value.isNotEmpty()) {
                item {
                    // Invoked with the LazyItemScope receiver of this item.
                    CsvImportCardItem(csvHeaders, columnMapping, expandedMappingMenu, namePrefix, showPrefixDialog)(this)
                }
                item {
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("导入到分组", modifier = Modifier.weight(1f))
                        Box {
                            TextButton(onClick = { categoryMenuExpanded.value = true }) {
                                // Shows the selected category's name, or "未分组" when none is
                                // selected or the stored id is no longer in the list.
                                Text(categories.value.firstOrNull { it.id == selectedCategoryId.value }?.name ?: "未分组")
                            }
                            DropdownMenu(expanded = categoryMenuExpanded.value, onDismissRequest = { categoryMenuExpanded.value = false }) {
                                DropdownMenuItem(text = { Text("未分组") }, onClick = { selectedCategoryId.value = null; categoryMenuExpanded.value = false })
                                categories.value.forEach { category ->
                                    DropdownMenuItem(text = { Text(category.name) }, onClick = { selectedCategoryId.value = category.id; categoryMenuExpanded.value = false })
                                }
                            }
                        }
                    }
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("跳过已存在的号码", modifier = Modifier.weight(1f))
                        Switch(checked = enableDeduplication.value, onCheckedChange = { enableDeduplication.value = it })
                    }
                }
                item {
                    CsvImportButton(scope, context, selectedFileUri, columnMapping, namePrefix, previewContacts, showPreview, isImporting)
                    Button(
                        onClick = {
                            // 姓名列和电话列为必选（*），未映射时拒绝导入
                            if (columnMapping.value.nameColumn == -1 || columnMapping.value.phoneColumn == -1) {
                                Toast.makeText(context, "请先选择姓名列和电话列", Toast.LENGTH_SHORT).show()
                                return@Button
                            }
                            isImporting.value = true
                            importProgress.value = 0
                            importTotal.value = 0
                            scope.launch {
                                importCsvContacts(
                                    context, selectedFileUri, viewModel, enableDeduplication, columnMapping,
                                    selectedCategoryId, namePrefix, scope, importProgress, importTotal,
                                    importSuccessCount, importSkipCount, importErrors, showImportResult, isImporting
                                )
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        enabled = !isImporting.value && selectedFileUri.value != null
                    ) {
                        // The label reflects the progress counters while an import runs.
                        ImportButtonContent(isImporting.value, importProgress.value, importTotal.value)
                    }
                }
            }
            if (showPreview.value) {
                item {
                    Text("预览（共 ${previewContacts.value.size} 条）", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 8.dp))
                }
                // One row per previewed contact, showing the name with the phone below it, or an
                // empty line when the phone is null.
                items(previewContacts.value) { contact ->
                    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Text(contact.name)
                        Text(contact.phone ?: "", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    if (showPrefixDialog.value) {
        // Runs once each time the dialog enters composition, copying the saved prefix into the
        // edit field.
        LaunchedEffect(Unit) { tempPrefix.value = namePrefix.value }
        AlertDialog(
            onDismissRequest = { showPrefixDialog.value = false },
            title = { Text("姓名前缀") },
            text = {
                OutlinedTextField(value = tempPrefix.value, onValueChange = { tempPrefix.value = it }, singleLine = true, placeholder = { Text("例如：VIP") })
            },
            confirmButton = { CsvImportScreenPrefixButton(tempPrefix, namePrefix, showPrefixDialog)() },
            dismissButton = { TextButton(onClick = { showPrefixDialog.value = false }) { Text("取消") } }
        )
    }

    if (showImportResult.value) {
        // Calculated as the number of error messages minus the skip count, e.g. 5 messages and 2
        // skips show 3 failed.
        val failedCount = importErrors.value.size - importSkipCount.value
        AlertDialog(
            onDismissRequest = { showImportResult.value = false },
            title = { Text("导入结果") },
            text = {
                Column {
                    Text("成功导入：${importSuccessCount.value} 条")
                    Text("跳过：${importSkipCount.value} 条")
                    Text("失败：$failedCount 条")
                    // At most the first 10 messages are listed, to keep the dialog short.
                    importErrors.value.take(10).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            },
            confirmButton = { TextButton(onClick = { showImportResult.value = false }) { Text("确定") } }
        )
    }
}

/**
 * 列映射下拉框：展开状态由共享的 expandedIndex 决定（等于 menuIndex 时展开）；选择“不导入”为 -1。
 * 姓名列额外显示前缀按钮。
 */
@Composable
internal fun MappingDropdown(
    label: String,
    items: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    expandedIndex: Int?,
    menuIndex: Int,
    onExpandedChange: (Int?) -> Unit,
    isNameColumn: Boolean = false,
    namePrefix: String = "",
    onPrefixClick: () -> Unit = {}
) {
    // Open only when the shared index names this menu, so at most one dropdown is open at a time.
    val expanded = expandedIndex == menuIndex
    Row(verticalAlignment = Alignment.CenterVertically) {
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { onExpandedChange(if (it) menuIndex else null) },
            modifier = Modifier.weight(1f)
        ) {
            OutlinedTextField(
                value = items.getOrNull(selectedIndex) ?: "不导入",
                onValueChange = { },
                readOnly = true,
                label = { Text(label) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                modifier = Modifier.menuAnchor().fillMaxWidth()
            )
            ExposedDropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(null) }) {
                // The "不导入" entry selects -1, so the leading item is not counted as a header
                // index.
                DropdownMenuItem(text = { Text("不导入") }, onClick = { onSelect(-1); onExpandedChange(null) })
                items.forEachIndexed { index, header ->
                    DropdownMenuItem(text = { Text(header) }, onClick = { onSelect(index); onExpandedChange(null) })
                }
            }
        }
        // Only the name column shows the prefix button, with the current prefix in its label once
        // one is set.
        if (isNameColumn) {
            OutlinedButton(onClick = onPrefixClick, modifier = Modifier.padding(start = 8.dp)) {
                Text(if (namePrefix.isEmpty()) "前缀" else "前缀：$namePrefix")
            }
        }
    }
}

/** 文件选择结果：记录所选文件及其显示名称（取消选择时不变） */
internal fun onFilePicked(
    context: Context,
    scope: CoroutineScope,
    selectedFileUri: MutableState<Uri?>,
    fileName: MutableState<String>,
    isImporting: MutableState<Boolean>,
    uri: Uri?
) {
    // A cancelled picker (null) or a pick made during an import leaves both the file name and the
    // Uri as they were.
    if (uri == null || isImporting.value) return
    // The display name comes from the content resolver. If the query fails or returns no row, the
    // Uri's last path segment is used instead, and an empty string if that is missing too.
    fileName.value = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment.orEmpty()
    // The Uri is set after the name, and its change starts the header-reading effect in
    // CsvImportScreen. Picking a Uri equal to the current one changes no state, so the headers are
    // not read again.
    selectedFileUri.value = uri
}
