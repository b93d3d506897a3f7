/*
 * Runs the contact export flows behind a sharing sheet. A permission callback filters the selected
 * contacts and passes them to a duplicate check. A file-picker callback writes the pending
 * contacts to a CSV document, and a separate path inserts contacts into the system address book.
 * Shared MutableState holders carry the busy flag and the pending list between callbacks, so the
 * file step only proceeds if an earlier step stored a non-null pending list. Both writers do their
 * work on the calling dispatcher and switch to Dispatchers.Main only to show a Toast.
 */
package com.ralrevo.plus.ui.screens

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.widget.Toast
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import com.ralrevo.plus.data.model.Contact
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The state holders are passed straight through to checkDuplicatesAndExport; isGranted chooses
 * between exporting and a Toast.
 */
private fun onPermissionResult(
    contactList: List<Contact>,
    context: Context,
    selectedContacts: MutableState<Set<Int>>,
    scope: CoroutineScope,
    exportingState: MutableState<Boolean>,
    pendingContactsState: MutableState<List<Contact>?>,
    showConflictDialogState: MutableState<Boolean>,
    isGranted: Boolean
) {
    // 权限授予回调：
    if (isGranted) {
        // Keeps the contacts whose id is in the selected set, in contactList order; an empty
        // selection still goes on to the check with an empty list.
        val selectedList = contactList.filter { selectedContacts.value.contains(it.id) }
        // 开始检查导出
        checkDuplicatesAndExport(
            scope,
            context,
            exportingState,
            pendingContactsState,
            showConflictDialogState,
            selectedList
        )
    } else {
        // On denial nothing is exported and the export states are left as they were.
        Toast.makeText(context, "需要通讯录权限才能导出到手机通讯录", Toast.LENGTH_LONG).show()
    }
}

// 文件选择结果回调处理
private fun onFileResult(
    scope: CoroutineScope,
    pendingContactsState: MutableState<List<Contact>?>,
    context: Context,
    exportingState: MutableState<Boolean>,
    uri: Uri?
) {
    // 如果用户取消或没有选中联系人: 
    if (uri == null || pendingContactsState.value == null) {
        // 停止加载状态
        exportingState.value = false
        // 清空待导出联系人
        pendingContactsState.value = null
        // Resetting both states is what ends the loading indicator when the picker is cancelled or
        // nothing is pending.
        return
    }

    // File writing runs on the IO dispatcher so the caller's scope is not blocked.
    scope.launch(Dispatchers.IO) {
        // 将联系人导出到选定的 CSV 文件
        val contactsToExport = pendingContactsState.value ?: emptyList()
        // exportToCsv catches its own exceptions and reports them by Toast, so the two resets
        // below run whether the write succeeded or failed.
        exportToCsv(context, uri, contactsToExport)
        exportingState.value = false
        pendingContactsState.value = null
    }
}

// 关闭分享弹窗
private fun onSheetDismissed(
    scope: CoroutineScope,
    sheetState: SheetState,
    sheetOpenState: MutableState<Boolean>
) {
    // The sheet is animated away first; the open flag is cleared only after that job ends.
    scope.launch { sheetState.hide() }.invokeOnCompletion {
        // If the hide was cancelled and the sheet is still visible, the flag stays true.
        if (!sheetState.isVisible) {
            sheetOpenState.value = false
        }
    }
}

// 检查系统通讯录中是否已存在该号码（去重核心逻辑）
private fun existsInSystemContacts(
    contentResolver: ContentResolver,
    phoneNumber: String
): Boolean {
    // 清理号码格式（保留纯数字）
    val cleanPhone = phoneNumber.replace(Regex("[^\\d]"), "")
    // 号码无效直接返回不存在
    if (cleanPhone.length < 7) return false

    // 查询系统通讯录手机号ContentProvider
    val cursor = contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI
            .buildUpon()
            .appendPath(cleanPhone)
            .build(),
        arrayOf(ContactsContract.CommonDataKinds.Phone._ID),
        null,
        null,
        null
    )
    // 判断是否存在相同号码
    return cursor?.use { it.count > 0 } ?: false
}

// 导出通讯录为 CSV 格式
private suspend fun exportToCsv(context: Context, uri: Uri, contacts: List<Contact>) {
    // Any exception from opening or writing the stream is caught and shown as a short Toast with
    // its message; a null stream skips the block and writes no rows.
    try {
        // 打开文件输出流
        context.contentResolver.openOutputStream(uri)?.use { outputStream ->
            // 使用 GBK 编码写入
            OutputStreamWriter(outputStream, Charset.forName("GBK")).use { writer ->
                writer.write("姓名,电话,邮箱,公司,职位,地址,生日,备注\n")
                // Each row is eight quoted fields in header order, with null fields written as
                // empty strings; a name like Li "Bo" becomes "Li ""Bo""".
                contacts.forEach { contact ->
                    val row = """
                        "${escapeCsv(contact.name)}",
                        "${escapeCsv(contact.phone ?: "")}",
                        "${escapeCsv(contact.email ?: "")}",
                        "${escapeCsv(contact.company ?: "")}",
                        "${escapeCsv(contact.position ?: "")}",
                        "${escapeCsv(contact.address ?: "")}",
                        "${escapeCsv(contact.birthday ?: "")}",
                        "${escapeCsv(contact.remark ?: "")}"
                    """.trimIndent().replace("\n", "")
                    // Rows end with a bare \n, matching the header line.
                    writer.write("$row\n")
                }
            }
        }
        // Toasts need the main thread, so the message is posted through Dispatchers.Main.
        withContext(Dispatchers.Main) { Toast.makeText(context, "导出成功！", Toast.LENGTH_LONG).show() }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { Toast.makeText(context, "导出失败：${e.message}", Toast.LENGTH_SHORT).show() }
    }
}

// 转义 CSV 特殊字符
private fun escapeCsv(text: String): String = text.replace("\"", "\"\"")

// 导出到系统通讯录（核心函数，带去重策略）
private suspend fun exportToSystemContacts(
    context: Context,
    contacts: List<Contact>,
    mode: ConflictMode,
    onComplete: (() -> Unit)? = null
) {
    val contentResolver = context.contentResolver
    // Counts raw contacts created.
    var successCount = 0
    // Counts duplicates skipped under SKIP_ALL and contacts whose insert threw; missing or
    // too-short numbers are dropped without being counted.
    var skipCount = 0

    // 遍历所有待导出联系人
    contacts.forEach { contact ->
        val phone = contact.phone
        // 跳过无电话号码的联系人
        if (phone.isNullOrEmpty()) return@forEach

        // Digits only, e.g. "+86 138-0000" becomes "861380000", nine digits, so it passes; "12-34"
        // becomes "1234" and is dropped.
        val cleanPhone = phone.replace(Regex("[^\\d]"), "")
        // 号码太短直接跳过
        if (cleanPhone.length < 7) return@forEach

        // ========== 核心去重判断 ==========
        val isExisted = existsInSystemContacts(contentResolver, phone)
        // 跳过重复逻辑：已存在 && 选择「跳过全部」
        if (isExisted && mode == ConflictMode.SKIP_ALL) {
            // Only SKIP_ALL skips an existing number; any other mode inserts the contact even when
            // the number is already present.
            skipCount++
            return@forEach
        }
        // 其他情况：新增联系人
        // =================================

        try {
            // The raw contact row comes first because its id links every data row below.
            val values = ContentValues().apply {
                put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google")
                put(ContactsContract.RawContacts.ACCOUNT_NAME, "Device")
            }
            // If insert returns null, no data rows are written and neither counter changes.
            val uri = contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values)

            uri?.let { rawUri ->
                val rawContactId = ContentUris.parseId(rawUri)

                // 写入用户姓名
                values.clear()
                // Each data row needs the raw contact id and a MIME type; clearing values before
                // each row keeps columns from the previous row out.
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                values.put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                )
                values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.name)
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)

                // 写入手机号码
                values.clear()
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                values.put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                )
                // The number is stored as entered, not in the digits-only form used for the
                // checks.
                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                values.put(
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                )
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)

                // 写入公司/职位
                contact.company?.let { company ->
                    if (company.isNotEmpty()) {
                        // An organization row is written only for a non-empty company; a position
                        // without a company is not exported, and a null position becomes an empty
                        // title.
                        values.clear()
                        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        values.put(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                        )
                        values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                        values.put(
                            ContactsContract.CommonDataKinds.Organization.TITLE,
                            contact.position ?: ""
                        )
                        contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
                    }
                }

                // 写入地址
                contact.address?.let { address ->
                    if (address.isNotEmpty()) {
                        // The address is stored as one formatted string, not split into postal
                        // parts.
                        values.clear()
                        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        values.put(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                        )
                        values.put(
                            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                            address
                        )
                        contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
                    }
                }
                // Counted once the raw contact exists; the results of the data inserts are not
                // checked.
                successCount++
            }
        } catch (e: Exception) {
            // Any exception counts the contact as skipped; rows already inserted for it stay in
            // place.
            skipCount++
        }
    }

    // 主线程提示
    withContext(Dispatchers.Main) {
        // The summary and the callback run on the main thread after every contact has been
        // processed.
        Toast.makeText(context, "导出完成！成功: $successCount, 跳过: $skipCount", Toast.LENGTH_LONG).show()
        onComplete?.invoke()
    }
}
