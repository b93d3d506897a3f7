/*
 * Merges an ObjectBox backup that has been extracted to a directory into the app's live store,
 * running on the IO dispatcher. A temporary store is opened on the backup and all four entity
 * types are read from it. Categories, contacts, follow-ups and relationships are then written in
 * that order, because each later step translates foreign keys through id maps built by the earlier
 * ones. Contacts already present are mapped rather than inserted, and follow-ups and relationships
 * are deduplicated by composite string keys. Any exception yields a failed ImportResult, and the
 * temporary store is closed in every case.
 */
package com.ralrevo.plus.utils

import android.content.Context
import android.util.Log
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.CategoryObx
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.data.model.FollowUpObx
import com.ralrevo.plus.data.model.MyObjectBox
import com.ralrevo.plus.data.model.RelationshipObx
import io.objectbox.BoxStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 从 ObjectBox 目录导入数据（导入后关闭 temp DB）。
 *
 * 说明与逻辑：
 * - 临时打开一个 BoxStore 来读取备份中的实体（contacts / follow_ups / categories / relationships）。
 * - 将备份中的数据与当前 App 的数据合并，按多种策略判定重复（电话、系统联系人 ID、姓名、复合键等）。
 * - 对分组（category）做名称去重，联系人按电话/systemContactId/name 去重并保存映射以便修复外键。
 * - 写入主库，返回 ImportResult 提供统计与错误信息。
 */
suspend fun DatabaseBackupUtils.importFromObjectBoxBackup(context: Context, tempDbDir: File): DatabaseBackupUtils.ImportResult = withContext(Dispatchers.IO) {
    // Declared outside the try so the finally block can close the store even when a later step
    // throws.
    var tempStore: BoxStore? = null
    try {
        tempStore = MyObjectBox.builder()
            .androidContext(context.applicationContext)
            // The backup holds the store folder itself (objectbox/objectbox/data.mdb), so the
            // store is opened in that folder inside the extracted tree.
            .directory(File(tempDbDir, "objectbox"))
            .build()

        // Writes go to the app's shared store instance; this function closes only the temporary
        // store.
        val appDb = ObjectBoxDatabase.getInstance(context)
        val appContactBox = appDb.boxFor(ContactObx::class.java)
        val appFollowUpBox = appDb.boxFor(FollowUpObx::class.java)
        val appCategoryBox = appDb.boxFor(CategoryObx::class.java)
        val appRelationshipBox = appDb.boxFor(RelationshipObx::class.java)

        val tempContactBox = tempStore.boxFor(ContactObx::class.java)
        val tempFollowUpBox = tempStore.boxFor(FollowUpObx::class.java)
        val tempCategoryBox = tempStore.boxFor(CategoryObx::class.java)
        val tempRelationshipBox = tempStore.boxFor(RelationshipObx::class.java)

        val contacts = tempContactBox.query().build().find()
        val followUps = tempFollowUpBox.query().build().find()
        val categories = tempCategoryBox.query().build().find()
        val relationships = tempRelationshipBox.query().build().find()

        Log.d("DatabaseBackup", "备份数据: ${contacts.size}个联系人, ${followUps.size}条跟进, ${categories.size}个分组, ${relationships.size}条关系")

        val existingContacts = appContactBox.query().build().find()
        val existingPhones = mutableMapOf<String, Long>()
        val existingSystemIds = mutableMapOf<String, Long>()
        val existingNames = mutableMapOf<String, Long>()
        // Phones are normalized by stripping spaces and hyphens, so "138 0000-1111" and
        // "13800001111" share one key; when two existing contacts share a key, the later one in
        // the query result wins.
        existingContacts.forEach { contact ->
            contact.phone?.replace(" ", "")?.replace("-", "")?.let { if (it.isNotEmpty()) existingPhones[it] = contact.id }
            contact.systemContactId?.let { existingSystemIds[it] = contact.id }
            if (contact.name.isNotEmpty()) existingNames[contact.name] = contact.id
        }

        // If existing categories share a name, associateBy keeps the last of them.
        val existingCategories = appCategoryBox.query().build().find().associateBy { it.name }.toMutableMap()
        val categoryIdMap = mutableMapOf<Long, Long>()
        var newCategoriesCount = 0
        categories.forEach { tempCategory ->
            val existing = existingCategories[tempCategory.name]
            if (existing != null) {
                categoryIdMap[tempCategory.id] = existing.id
            } else {
                // Copying with id 0 makes put insert a new object. Put returns the assigned id,
                // which is recorded against the backup id and cached under the name, so a repeated
                // name later in the backup reuses it.
                val newCategory = tempCategory.copy(id = 0L)
                val newId = appCategoryBox.put(newCategory)
                categoryIdMap[tempCategory.id] = newId
                existingCategories[tempCategory.name] = newCategory.copy(id = newId)
                newCategoriesCount++
            }
        }

        val idMap = mutableMapOf<Long, Long>()
        var addedCount = 0
        var skippedCount = 0

        contacts.forEach { remote ->
            val phone = remote.phone?.replace(" ", "")?.replace("-", "")
            // Matching checks phone first, then system contact ID, then name; for example, a
            // backup contact whose phone differs but whose name equals an existing one still maps
            // to that existing id.
            val existingId = when {
                !phone.isNullOrEmpty() && existingPhones.containsKey(phone) -> existingPhones[phone]
                remote.systemContactId != null && existingSystemIds.containsKey(remote.systemContactId) -> existingSystemIds[remote.systemContactId]
                remote.name.isNotEmpty() && existingNames.containsKey(remote.name) -> existingNames[remote.name]
                else -> null
            }

            // A matched contact is left unchanged in the app store, but its backup id still maps
            // to the existing id, so its follow-ups and relationships attach there.
            if (existingId != null) {
                idMap[remote.id] = existingId
                skippedCount++
            } else {
                // A category id that is absent from the map becomes null in the inserted copy.
                val newCategoryId = remote.categoryId?.let { categoryIdMap[it] }
                val toInsert = remote.copy(id = 0L, categoryId = newCategoryId)
                val newId = appContactBox.put(toInsert)
                idMap[remote.id] = newId
                // Registering the new contact lets later duplicates inside the same backup match
                // it; an empty normalized phone is stored but never matched, because the lookup
                // requires a non-empty phone.
                phone?.let { existingPhones[it] = newId }
                remote.systemContactId?.let { existingSystemIds[it] = newId }
                if (remote.name.isNotEmpty()) existingNames[remote.name] = newId
                addedCount++
            }
        }

        val existingFollowUps = appFollowUpBox.query().build().find()
        // The key joins contactId, content and followDate with underscores; for example, contact 5
        // with content "call" gives "5_call_" followed by the date value.
        val existingFollowUpKeys = existingFollowUps.map { "${it.contactId}_${it.content}_${it.followDate}" }.toMutableSet()
        var addedFollowUps = 0
        followUps.forEach { f ->
            val newContactId = idMap[f.contactId]
            if (newContactId != null) {
                val key = "${newContactId}_${f.content}_${f.followDate}"
                if (!existingFollowUpKeys.contains(key)) {
                    appFollowUpBox.put(f.copy(id = 0L, contactId = newContactId))
                    existingFollowUpKeys.add(key)
                    addedFollowUps++
                }
            }
        }

        val existingRelationships = appRelationshipBox.query().build().find()
        // The key keeps pair order, so (3, 7) and (7, 3) count as different relationships.
        val existingRelationshipKeys = existingRelationships.map { "${it.contactId1}_${it.contactId2}" }.toMutableSet()
        var addedRelationships = 0
        relationships.forEach { r ->
            val newContactId1 = idMap[r.contactId1]
            val newContactId2 = idMap[r.contactId2]
            // Both ends must map; otherwise the relationship is dropped.
            if (newContactId1 != null && newContactId2 != null) {
                val key = "${newContactId1}_${newContactId2}"
                if (!existingRelationshipKeys.contains(key)) {
                    appRelationshipBox.put(r.copy(id = 0L, contactId1 = newContactId1, contactId2 = newContactId2))
                    existingRelationshipKeys.add(key)
                    addedRelationships++
                }
            }
        }

        Log.i("DatabaseBackup", "ObjectBox导入完成: 新增 $addedCount 个联系人，跳过 $skippedCount 个，$addedFollowUps 条跟进，$addedRelationships 条关系")
        DatabaseBackupUtils.ImportResult(success = true, addedCount = addedCount, skippedCount = skippedCount, importedFollowUpsCount = addedFollowUps, errorMessage = null, importedRelationshipsCount = addedRelationships)
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e("DatabaseBackup", "ObjectBox导入失败: ${e.message}", e)
        // Counts are reported as zero even if some objects were already written before the
        // failure.
        DatabaseBackupUtils.ImportResult(success = false, addedCount = 0, skippedCount = 0, importedFollowUpsCount = 0, errorMessage = "导入失败: ${e.message}")
    } finally {
        // A failure while closing is only printed, so it cannot replace the result already
        // produced.
        tempStore?.let { try { it.close() } catch (e: Exception) { e.printStackTrace() } }
    }
}
