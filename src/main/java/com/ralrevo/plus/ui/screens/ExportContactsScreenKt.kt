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

private fun getAllSystemPhoneNumbers(resolver: ContentResolver): Set<String> {
    val phoneSet = mutableSetOf<String>()
    val projection = arrayOf(
        ContactsContract.CommonDataKinds.Phone.NUMBER
    )
    // The Data table holds rows of every kind, so only phone rows are kept.
    val selection = "${ContactsContract.CommonDataKinds.Phone.MIMETYPE} = ?"
    val selectionArgs = arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
    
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
    if (phoneSet.contains(candidate)) return true
    // Slow fallback: scans every stored number and matches if either contains the other. For
    // example, "1234567" matches "8612345678900", so one short number can match many longer ones.
    return phoneSet.any { systemNum -> systemNum.contains(candidate) || candidate.contains(systemNum) }
}

/**
 * 在后台检测哪些联系人的号码已存在于系统通讯录中，
 * 并将检测到的联系人 ID 分批发布到 existingContactIds。
 */
private fun refreshExistingContacts(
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

    scope.launch(Dispatchers.IO) {
        try {
            val hasPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
            
            if (!hasPermission) {
                // Without permission, existingContactIds keeps its previous value.
                return@launch
            }

            val resolver = context.contentResolver

            // 第一步：获取系统所有联系人的手机号全集
            val systemPhones = getAllSystemPhoneNumbers(resolver)
            
            val newSet = mutableSetOf<Int>()
            var processed = 0
            
            contacts.value.forEach { contact ->
                val contactPhone = contact.phone
                if (!contactPhone.isNullOrEmpty()) {
                    // The phone field may hold several comma-separated numbers.
                    val phones = contactPhone.split(",").map { it.trim() }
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
                processed++
                // 每处理 1000 个联系人提交一次中间结果到 UI 线程
                if (processed % 1000 == 0) {
                    withContext(Dispatchers.Main) { publishExistingIds(newSet, existingContactIds) }
                }
            }
            // 最终结果上报一次
            withContext(Dispatchers.Main) { publishExistingIds(newSet, existingContactIds) }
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
private fun checkDuplicatesAndExport(
    scope: CoroutineScope,
    context: Context,
    loading: MutableState<Boolean>,
    duplicateNames: MutableState<List<Contact>>,
    showConflictDialog: MutableState<Boolean>,
    selected: List<Contact>
) {
    scope.launch(Dispatchers.IO) {
        try {
            // 检查重复项
            val duplicates = mutableListOf<Contact>()
            val resolver = context.contentResolver
            
            selected.forEach { contact ->
                val phones = contact.phone?.split(",")?.map { it.trim() } ?: emptyList()
                for (phone in phones) {
                    if (phone.isNotEmpty()) {
                        // Passes the trimmed text without removing non-digits or checking its
                        // length, unlike the refresh check.
                        if (existsInSystemContacts(resolver, phone)) {
                            duplicates.add(contact)
                            break // 找到一个重复就停止检查这个联系人
                        }
                    }
                }
            }

            withContext(Dispatchers.Main) {
                // Called even when no duplicates are found. exportSelected receives both the
                // duplicates and the full selection.
                exportSelected(duplicates, scope, loading, duplicateNames, showConflictDialog, context, selected)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                showExportError(context, e, loading)
            }
        }
    }
}
