/*
 * Imports contacts from the chosen CSV file. It waits briefly, then loads existing phone numbers
 * on Dispatchers.IO, and parses the file into contacts plus messages, also on IO. Any parsed
 * contacts are inserted through the view model, and the counts and messages are written to the
 * caller's Compose states. importRows updates the progress and total states during parsing, and
 * the result states are set here afterwards.
 */
package com.ralrevo.plus.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.utils.CsvImporter
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从 CSV 文件导入联系人的主函数
 * 1. 读取现有联系人的电话号码（用于去重）
 * 2. 解析 CSV 文件并转换为联系人
 * 3. 保存到数据库
 * 4. 更新 UI 状态显示结果
 */
suspend fun importCsvContacts(
    context: android.content.Context,
    selectedFileUri: MutableState<Uri?>,
    viewModel: ContactViewModel,
    enableDeduplication: MutableState<Boolean>,
    columnMapping: MutableState<CsvImporter.CsvColumnMapping>,
    selectedCategoryId: MutableState<Int?>,
    namePrefix: MutableState<String>,
    scope: CoroutineScope,
    importProgress: MutableState<Int>,
    importTotal: MutableState<Int>,
    importSuccessCount: MutableState<Int>,
    importSkipCount: MutableState<Int>,
    importErrors: MutableState<List<String>>,
    showImportResult: MutableState<Boolean>,
    isImporting: MutableState<Boolean>
) {
    // The outer finally clears isImporting on every exit, including the early return when no file
    // is selected.
    try {
        try {
            // 短暂延迟后再开始导入
            kotlinx.coroutines.delay(100)
            
            // With no file selected, no result state is touched.
            val uri = selectedFileUri.value ?: return
            
            // 读取现有联系人的电话号码（用于去重）
            val existingPhones = withContext(Dispatchers.IO) {
                loadExistingPhones(viewModel, enableDeduplication)
            }
            
            // 执行导入
            val (contacts, errors) = withContext(Dispatchers.IO) {
                // Returns a pair of parsed contacts and per-row messages; the existing phone set
                // is passed in for deduplication.
                importRows(
                    context = context,
                    uri = uri,
                    existingPhones = existingPhones,
                    columnMapping = columnMapping,
                    selectedCategoryId = selectedCategoryId,
                    namePrefix = namePrefix,
                    scope = scope,
                    importProgress = importProgress,
                    importTotal = importTotal
                )
            }
            
            // 保存联系人
            if (contacts.isNotEmpty()) {
                // The insert is skipped when nothing was parsed.
                viewModel.insertContacts(contacts)
            }
            
            // 更新结果
            importSuccessCount.value = contacts.size
            // The skip count comes from message text: of three messages, two containing "跳过" give
            // 2. Every message, skipped or not, stays in importErrors.
            importSkipCount.value = errors.count { it.contains("跳过") }
            importErrors.value = errors
            // This is set last, so the result view reads final counts.
            showImportResult.value = true
        } catch (e: Exception) {
            // A failure shows a toast instead, and showImportResult keeps its previous value.
            Toast.makeText(context, "导入失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    } finally {
        isImporting.value = false
    }
}
