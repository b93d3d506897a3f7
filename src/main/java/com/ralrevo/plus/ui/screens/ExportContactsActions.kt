/*
 * Compares the app's contacts with the phone's address book and writes them out, either as a
 * GBK-encoded CSV file at a document Uri or as raw contacts in the system contacts provider.
 * refreshExistingContacts loads every system phone number once into a set of digit strings and
 * matches each app contact against that set on an IO coroutine. It publishes the matched ids on
 * the main thread. The export path instead queries the provider once per number:
 * checkDuplicatesAndExport hands the duplicates and the selection to DuplicateConflictCheck, and
 * exportContactsToSystem uses the same lookup with a ConflictMode to either skip a matching raw
 * contact or replace its data rows. Private callbacks react to the permission result, the chosen
 * file and the sheet dismissal.
 */
package com.ralrevo.plus.ui.screens

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.ralrevo.plus.data.model.Contact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.SheetState
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import kotlin.io.use

/**
 * Reads every phone row once, so matching each app contact later costs set lookups instead of a
 * provider query per contact. Formatting is dropped, so "(555) 123-4567" is stored as
 * "5551234567".
 */
private fun getAllSystemPhoneNumbers(resolver: ContentResolver): Set<String> {
    val phoneSet = mutableSetOf<String>()
    val projection = arrayOf(
        ContactsContract.CommonDataKinds.Phone.NUMBER
    )
    // The Data table holds rows of every kind, so only phone rows are kept.
    val selection = "${ContactsContract.CommonDataKinds.Phone.MIMETYPE} = ?"
    val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
    
    // A null cursor gives an empty set. use closes the cursor when the loop ends or throws.
    resolver.query(
        ContactsContract.Data.CONTENT_URI,
        projection,
        selection,
        selectionArgs,
        null
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            // Index 0 is NUMBER, the only column in the projection.
            val number = cursor.getString(0)
            if (!number.isNullOrEmpty()) {
                // 只清理非数字字符（保留数字），然后将至少 7 位的号码存入哈希表。
                val cleaned = number.replace(Regex("[^\\d]"), "")
                // Numbers under 7 digits are never stored, which keeps the substring match in
                // containsPhone from matching too widely.
                if (cleaned.length >= 7) {
                    phoneSet.add(cleaned)
                }
            }
        }
    }
    return phoneSet
}

/**
 * 基于已构建的系统手机号哈希表，判断候选号码是否存在。
 * 先精确查找，再采用双向包含的策略进行模糊匹配。
 */
private fun containsPhone(phoneSet: Set<String>, candidate: String): Boolean {
    // When called from refreshExistingContacts, the candidate is already digit-only and at least 7
    // digits long, so an exact hit costs one hash lookup.
    if (phoneSet.contains(candidate)) return true
    // Slow fallback: scans every stored number and matches if either contains the other. For
    // example, "1234567" matches "8612345678900", so one short number can match many longer ones.
    return phoneSet.any { systemNum -> systemNum.contains(candidate) || candidate.contains(systemNum) }
}

/**
 * 在后台检测哪些联系人的号码已存在于系统通讯录中，
 * 并将检测到的联系人 ID 分批发布到 existingContactIds。
 */
internal fun refreshExistingContacts(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    context: Context,
    contacts: State<List<Contact>>,
    existingContactIds: MutableState<Set<Int>>
) {
    // The flag is set before launching, so a second call made while a refresh is running does
    // nothing.
    if (isRefreshing.value) return
    isRefreshing.value = true

    // contacts.value is read once when the loop starts, so changes to the list during a run are
    // picked up only by the next call.
    scope.launch(Dispatchers.IO) {
        try {
            // Checked inside the coroutine on every call, so a permission granted later takes
            // effect on the next refresh.
            val hasPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
            
            if (!hasPermission) {
                // Without permission, existingContactIds keeps its previous value.
                return@launch
            }

            val resolver = context.contentResolver

            // 第一步：获取系统所有联系人的手机号全集
            val systemPhones = getAllSystemPhoneNumbers(resolver)
            
            // Collected fresh on each run, not added to the previous existingContactIds value.
            val newSet = mutableSetOf<Int>()
            var processed = 0
            
            contacts.value.forEach { contact ->
                val contactPhone = contact.phone
                if (!contactPhone.isNullOrEmpty()) {
                    // The phone field may hold several comma-separated numbers.
                    val phones = contactPhone.split(",").map { it.trim() }
                    // Only commas split numbers here. A semicolon stays inside one entry, so after
                    // cleaning, "1234567;7654321" becomes a single 14-digit candidate.
                    for (phone in phones) {
                        // 清理手机号（只保留数字）
                        val cleanPhone = phone.replace(Regex("[^\\d]"), "")
                        if (cleanPhone.length >= 7) {
                            // 第二步：与系统号码比较
                            if (containsPhone(systemPhones, cleanPhone)) {
                                newSet.add(contact.id)
                                break // 找到一个匹配的就停止检查这个联系人
                            }
                        }
                    }
                }
                // Every contact is counted, including those with no phone, so the batches follow
                // position in the list.
                processed++
                // 每处理 1000 个联系人提交一次中间结果到 UI 线程
                if (processed % 1000 == 0) {
                    // With 2500 contacts, results are published after 1000 and after 2000, then
                    // once more at the end. The same newSet object is passed each time while this
                    // coroutine keeps adding to it.
                    withContext(Dispatchers.Main) { CopyExistingContactIds(newSet, existingContactIds).run() }
                }
            }
            // 最终结果上报一次
            withContext(Dispatchers.Main) { CopyExistingContactIds(newSet, existingContactIds).run() }
        } finally {
            // Runs even on the early return without permission, so later refreshes are not
            // blocked.
            isRefreshing.value = false
        }
    }
}

/**
 * 检查重复项并执行导出
 */
internal fun checkDuplicatesAndExport(
    scope: CoroutineScope,
    context: Context,
    loading: MutableState<Boolean>,
    duplicateNames: MutableState<List<Contact>>,
    showConflictDialog: MutableState<Boolean>,
    selected: List<Contact>
) {
    // No loading flag is set here. loading is only passed on to DuplicateConflictCheck or
    // ExportFailureToast.
    scope.launch(Dispatchers.IO) {
        try {
            // 检查重复项
            val duplicates = mutableListOf<Contact>()
            val resolver = context.contentResolver
            
            // Unlike the refresh, each number costs one provider query, so a contact with several
            // numbers can cost several queries.
            selected.forEach { contact ->
                val phones = contact.phone?.split(",", ";")?.map { it.trim() } ?: emptyList()
                for (phone in phones) {
                    if (phone.isNotEmpty()) {
                        // Passes the trimmed text without removing non-digits or checking its
                        // length, unlike the refresh check.
                        if (existsInSystemContacts(resolver, phone) != null) {
                            duplicates.add(contact)
                            break // 找到一个重复就停止检查这个联系人
                        }
                    }
                }
            }

            withContext(Dispatchers.Main) {
                // Called even when no duplicates are found. exportSelected receives both the
                // duplicates and the full selection.
                DuplicateConflictCheck(duplicates, scope, loading, duplicateNames, showConflictDialog, context, selected).execute()
            }
        } catch (e: Exception) {
            // Any exception from the lookups stops the check here, including the SecurityException
            // the provider throws without contacts permission, and DuplicateConflictCheck is not
            // run.
            withContext(Dispatchers.Main) {
                ExportFailureToast(context, e, loading).run()
            }
        }
    }
}

/**
 * Only the granted branch reads selectedContacts. Filtering contactList keeps list order, not
 * selection order. Denial shows a toast and leaves exportingState untouched.
 */
private fun onPermissionResult(
    contactList: List<Contact>,
    context: Context,
    selectedContacts: MutableState<Set<Int>>,
    scope: CoroutineScope,
    exportingState: MutableState<Boolean>,
    pendingContactsState: MutableState<List<Contact>>,
    showConflictDialogState: MutableState<Boolean>,
    isGranted: Boolean
) {
    // 权限授予回调：
    if (isGranted) {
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
        // Pending contacts are cleared here too, so a later file result with no new selection also
        // stops at this check.
        return
    }

    // The pending list is read again inside the coroutine. If it became null meanwhile, an empty
    // list is exported, and that writes only the header and reports success.
    scope.launch(Dispatchers.IO) {
        // 将联系人导出到选定的 CSV 文件
        val contactsToExport = pendingContactsState.value ?: emptyList()
        val success = exportContactsToCsv(context, uri, contactsToExport)
        withContext(Dispatchers.Main) {
            Toast.makeText(context, if (success) "导出成功" else "导出失败", Toast.LENGTH_SHORT).show()
        }
        // Both states are written from the IO coroutine after the toast has been shown.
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
    // The open flag is cleared only if the sheet actually ended hidden, so a hide interrupted by a
    // new show leaves it open.
    scope.launch { sheetState.hide() }.invokeOnCompletion {
        if (!sheetState.isVisible) {
            sheetOpenState.value = false
        }
    }
}

// 检查系统通讯录中是否已存在该号码（去重核心逻辑），返回其所属联系人的 RAW_CONTACT_ID
private fun existsInSystemContacts(
    contentResolver: ContentResolver,
    phoneNumber: String
): Long? {
    // 清理号码格式（保留纯数字）
    val cleanPhone = phoneNumber.replace(Regex("[^\\d]"), "")
    // 号码无效直接返回不存在
    if (cleanPhone.length < 7) return null

    // 查询系统通讯录手机号ContentProvider
    val cursor = contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI
            .buildUpon()
            .appendPath(cleanPhone)
            .build(),
        arrayOf(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID),
        null,
        null,
        null
    )
    // 判断是否存在相同号码
    return cursor?.use { if (it.moveToFirst()) it.getLong(0) else null }
}

// 导出通讯录为 CSV 格式，返回是否成功
internal suspend fun exportContactsToCsv(context: Context, uri: Uri, contacts: List<Contact>): Boolean {
    // An exception gives false, and so does a null output stream through the != null check below.
    // Characters that GBK cannot encode are replaced by the writer rather than causing a failure.
    return try {
        // 打开文件输出流
        context.contentResolver.openOutputStream(uri)?.use { outputStream ->
            // 使用 GBK 编码写入
            OutputStreamWriter(outputStream, Charset.forName("GBK")).use { writer ->
                writer.write("姓名,电话,邮箱,公司,职位,地址,生日,备注\n")
                // Every field is quoted and inner quotes are doubled, so He said "hi" becomes "He
                // said ""hi""", and commas or quotes in a value stay in one cell.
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
                    // The newline removal runs after interpolation, so line breaks inside a value
                    // are removed as well: a remark "a\nb" is written as "ab". Each row ends with
                    // the single \n written here.
                    writer.write("$row\n")
                }
            }
        } != null
    } catch (e: Exception) {
        false
    }
}

// 转义 CSV 特殊字符
private fun escapeCsv(text: String): String = text.replace("\"", "\"\"")

// 导出到系统通讯录（核心函数，带去重策略）
internal suspend fun exportContactsToSystem(
    context: Context,
    contacts: List<Contact>,
    mode: ConflictMode,
    onComplete: (() -> Unit)? = null,
    askOverwrite: (suspend (Contact) -> Boolean)? = null
): Boolean {
    val contentResolver = context.contentResolver
    // Counts contacts, not numbers, and only contacts for which a raw contact Uri was obtained.
    var successCount = 0
    // Counts conflicts skipped by mode and contacts whose writes threw. Contacts without a usable
    // phone are counted in neither total.
    var skipCount = 0

    // 遍历所有待导出联系人
    contacts.forEach { contact ->
        val phone = contact.phone
        // 跳过无电话号码的联系人
        if (phone.isNullOrEmpty()) return@forEach

        // The field may hold several numbers ("; " between them as saved, or commas); each is
        // looked up and written on its own.
        val phones = phone.split(",", ";").map { it.trim() }.filter { it.isNotEmpty() }
        // 号码太短直接跳过
        if (phones.none { it.replace(Regex("[^\\d]"), "").length >= 7 }) return@forEach

        // ========== 核心去重判断 ==========
        val existingRawId = phones.firstNotNullOfOrNull { existsInSystemContacts(contentResolver, it) }
        // 跳过重复逻辑：已存在 && (选择「跳过全部」|| 逐个确认时选择跳过)
        if (existingRawId != null && (mode == ConflictMode.SKIP_ALL || (mode == ConflictMode.ASK_EACH && askOverwrite?.invoke(contact) != true))) {
            // Under ASK_EACH, a null askOverwrite or any answer other than true means skip. Any
            // mode other than SKIP_ALL and ASK_EACH goes on to overwrite the match.
            skipCount++
            return@forEach
        }
        // 其他情况：新增联系人；已存在则覆盖（删去其数据行，在原联系人下写入）
        // =================================

        try {
            // This ContentValues is reused for every row below, and each row starts with clear()
            // so no column carries over from the previous insert.
            val values = ContentValues().apply {
                // No account: the phone's own contacts, which the provider keeps (a raw contact
                // tied to an account the phone doesn't have is removed with that account).
                putNull(ContactsContract.RawContacts.ACCOUNT_TYPE)
                putNull(ContactsContract.RawContacts.ACCOUNT_NAME)
            }
            // A new contact takes its id from the insert Uri. An existing one gets a Uri built
            // from existingRawId after all its data rows are deleted, including rows this function
            // never rewrites, such as email.
            val uri = if (existingRawId == null) contentResolver.insert(ContactsContract.RawContacts.CONTENT_URI, values) else {
                contentResolver.delete(ContactsContract.Data.CONTENT_URI, "${ContactsContract.Data.RAW_CONTACT_ID} = ?", arrayOf(existingRawId.toString()))
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, existingRawId)
            }

            // A null insert Uri skips all data rows and adds to neither count.
            uri?.let { rawUri ->
                val rawContactId = ContentUris.parseId(rawUri)

                // 写入用户姓名
                values.clear()
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                values.put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                )
                values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.name)
                // Insert results are not checked, so a null return here still lets the contact
                // count as a success.
                contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)

                // 写入手机号码
                phones.forEach { number ->
                    values.clear()
                    values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    values.put(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    )
                    // Numbers are written as entered, with their formatting, and all are typed as
                    // mobile. An entry shorter than 7 digits is still written when another number
                    // in the same field passed the length check.
                    values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                    values.put(
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                    )
                    contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
                }

                // 写入公司/职位
                contact.company?.let { company ->
                    if (company.isNotEmpty()) {
                        values.clear()
                        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        values.put(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                        )
                        // The position is written only together with a non-empty company, so a
                        // position without a company is not exported.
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
                        values.clear()
                        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        values.put(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                        )
                        // The whole address goes into FORMATTED_ADDRESS as one string.
                        values.put(
                            ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                            address
                        )
                        contentResolver.insert(ContactsContract.Data.CONTENT_URI, values)
                    }
                }
                successCount++
            }
        } catch (e: Exception) {
            // Rows already inserted for this contact stay in place, and the loop goes on with the
            // next contact.
            skipCount++
        }
    }

    // 主线程提示
    withContext(Dispatchers.Main) {
        // With 5 contacts where 3 are written, 1 is skipped as a conflict and 1 has no phone, this
        // shows 成功: 3, 跳过: 1.
        Toast.makeText(context, "导出完成！成功: $successCount, 跳过: $skipCount", Toast.LENGTH_LONG).show()
        onComplete?.invoke()
    }
    // Returns true whenever the loop finishes; individual failures show up only in the counts.
    return true
}
