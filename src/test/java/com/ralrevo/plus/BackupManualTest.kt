/*
 * Each test seeds the ObjectBox store directly, makes zips with the app's own backup code and
 * answers the activity's document picker with a file URI. pickBackup is the shared path into the
 * restore dialog, which offers both 覆盖恢复 and 合并导入. Outcomes are read from the latest toast, from
 * the sorted contact names in the store and, for restore, from the restart intent the app sends.
 */
package com.ralrevo.plus

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralrevo.plus.BackupTestSupport.answerPicker
import com.ralrevo.plus.BackupTestSupport.backupTo
import com.ralrevo.plus.BackupTestSupport.contact
import com.ralrevo.plus.BackupTestSupport.context
import com.ralrevo.plus.BackupTestSupport.names
import com.ralrevo.plus.FollowUpTestSupport.waitUntil
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.CategoryObx
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.data.model.FollowUpObx
import com.ralrevo.plus.data.model.RelationshipObx
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Settings → 数据备份与恢复: back up to a zip the user names, restore the whole store from one, merge one in. */
@RunWith(RobolectricTestRunner::class)
class BackupManualTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun store() = TestHost.assumeStoreLoads()

    /**
     * Stops once the restore dialog is showing, so each caller picks the overwrite or the merge
     * path.
     */
    private fun pickBackup(file: File) {
        compose.openSettings()
        compose.tapSetting("恢复数据")
        answerPicker(compose.activity, Uri.fromFile(file))
        compose.waitForText("覆盖恢复")
    }

    @Test fun backupNowWritesTheStoreToTheZipTheUserNames() {
        contact("张三")
        compose.openSettings()
        compose.tapSetting("创建备份")
        val zip = File(context.cacheDir, "mine.zip")
        val request = answerPicker(compose.activity, Uri.fromFile(zip))
        // The suggested file name is contact_backup_, then an eight-digit date and a six-digit
        // time, for example contact_backup_20240101_020000.zip.
        assertTrue(request.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("contact_backup_\\d{8}_\\d{6}\\.zip")))
        compose.waitForText("备份成功")
        // The zip holds the ObjectBox data file under objectbox/objectbox/.
        ZipFile(zip).use { assertNotNull(it.getEntry("objectbox/objectbox/data.mdb")) }
    }

    @Test fun restoreReplacesTheWholeStoreAfterConfirmationAndRestarts() {
        contact("备份前")
        val zip = backupTo(File(context.cacheDir, "backup.zip"))
        contact("备份后")
        pickBackup(zip)
        compose.onNodeWithText("覆盖恢复").performClick()
        waitUntil("the restore") { ShadowToast.getTextOfLatestToast() == "数据恢复成功" }
        // Only the contact saved before the backup survives the overwrite. The app then restarts
        // MainActivity as a fresh task.
        assertEquals(listOf("备份前"), names())
        val restart = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test fun restoreTakesAnArchiveThatNamesItsFolders() {
        contact("备份前")
        val plain = backupTo(File(context.cacheDir, "plain.zip"))
        val zip = File(context.cacheDir, "folders.zip") // as a zip tool writes it: each folder before its files
        ZipFile(plain).use { src ->
            ZipOutputStream(zip.outputStream()).use { out ->
                out.putNextEntry(ZipEntry("objectbox/"))
                // Both directory entries come before any file, and directory entries have no data,
                // so restore has to skip or create folders rather than write them as files.
                out.putNextEntry(ZipEntry("objectbox/objectbox/"))
                src.entries().asSequence().forEach { out.putNextEntry(ZipEntry(it.name)); src.getInputStream(it).copyTo(out) }
            }
        }
        contact("备份后")
        pickBackup(zip)
        compose.onNodeWithText("覆盖恢复").performClick()
        // Waiting for either toast makes a failed restore fail on the assertion below instead of
        // timing out.
        waitUntil("the restore") { ShadowToast.getTextOfLatestToast() in listOf("数据恢复成功", "数据恢复失败") }
        assertEquals("数据恢复成功", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("备份前"), names())
    }

    @Test fun mergeImportAddsContactsFollowUpsCategoriesAndRelationshipsWithoutWiping() {
        val store = ObjectBoxDatabase.getInstance(context)
        val category = store.boxFor(CategoryObx::class.java).put(CategoryObx(name = "客户"))
        // 甲 stays in the store, so the merge counts it as a duplicate. 乙 is removed after the
        // backup, so it is imported again under a new id.
        val a = contact("甲", "138 0000 0001", category)
        val b = contact("乙", "13800000002", category)
        store.boxFor(FollowUpObx::class.java).put(FollowUpObx(contactId = b, content = "回访", followDate = 1_000))
        store.boxFor(RelationshipObx::class.java).put(RelationshipObx(contactId1 = a, contactId2 = b, relationshipType = "同事"))
        val zip = backupTo(File(context.cacheDir, "merge.zip"))
        // After these removals the store holds 甲, 丙 and the category, and nothing else the backup
        // refers to.
        store.boxFor(ContactObx::class.java).remove(b)
        store.boxFor(FollowUpObx::class.java).removeAll()
        store.boxFor(RelationshipObx::class.java).removeAll()
        contact("丙", "13800000003")

        pickBackup(zip)
        compose.onNodeWithText("合并导入").performClick()
        waitUntil("the import") { ShadowToast.getTextOfLatestToast()?.startsWith("导入完成") == true }
        // One contact added (乙), one duplicate skipped (甲), and one follow-up and one relationship
        // carried over.
        assertEquals("导入完成：新增联系人1个，跳过重复1个，跟进1条，人际关系1条", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("丙", "乙", "甲"), names())
        val newB = store.boxFor(ContactObx::class.java).all.single { it.name == "乙" }
        // The category already exists, so it is not imported twice, and 乙 points back to the same
        // category id.
        assertEquals(listOf("客户"), store.boxFor(CategoryObx::class.java).all.map { it.name })
        assertEquals(category, newB.categoryId)
        // The follow-up and the relationship are moved from 乙's old id to its new one. 甲 keeps its
        // original id.
        assertEquals(listOf(newB.id), store.boxFor(FollowUpObx::class.java).all.map { it.contactId })
        assertEquals(listOf(a to newB.id), store.boxFor(RelationshipObx::class.java).all.map { it.contactId1 to it.contactId2 })
    }
}
