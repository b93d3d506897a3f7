package com.ralrevo.plus

import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ralrevo.plus.BackupTestSupport.answerPicker
import com.ralrevo.plus.BackupTestSupport.backupAlarm
import com.ralrevo.plus.BackupTestSupport.backupTo
import com.ralrevo.plus.BackupTestSupport.contact
import com.ralrevo.plus.BackupTestSupport.context
import com.ralrevo.plus.BackupTestSupport.downloadsBackups
import com.ralrevo.plus.BackupTestSupport.names
import com.ralrevo.plus.FollowUpTestSupport.waitUntil
import com.ralrevo.plus.stubs.DocumentsProviderStandIn
import com.ralrevo.plus.stubs.MediaStoreStandIn
import com.ralrevo.plus.utils.AutoBackupManager
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast

/** Settings → 数据备份与恢复: the automatic backup switch, its schedule, its folder and the backup files. */
@RunWith(RobolectricTestRunner::class)
class BackupAutoTest {
    /**
     * This rule starts MainActivity for every test, so each test begins on the main screen and
     * navigates from there.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun setUp() {
        TestHost.assumeStoreLoads()
        MediaStoreStandIn.register()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    private fun tapAutoBackupSwitch() {
        // The switch has no text of its own. It is found as the toggleable node beside its label,
        // and scrolled into view first because the settings list can run past the screen.
        compose.onNode(isToggleable() and hasAnySibling(hasText("启用自动备份"))).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test fun switchAsksForExactAlarmsThenBacksUpArmsAndTurnsOff() {
        // With exact alarms refused, the first tap leads to a dialog. Its 去设置 button sends the
        // user to the system's exact-alarm request, and the feature stays off.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        compose.openSettings()
        tapAutoBackupSwitch()
        compose.onNodeWithText("去设置").performClick()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(compose.activity).nextStartedActivity.action)
        assertFalse(AutoBackupManager.isAutoBackupEnabled(context))

        // Once exact alarms are allowed, the second tap turns the feature on. That starts a first
        // backup into Downloads and arms the next one.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        tapAutoBackupSwitch()
        assertTrue(AutoBackupManager.isAutoBackupEnabled(context))
        waitUntil("the first backup in Downloads") { downloadsBackups.list()?.any { it.startsWith("auto_backup_") } == true }
        // The alarm is looked up through the activity's AlarmManager, the one the switch armed it
        // with.
        val next = Calendar.getInstance().apply { timeInMillis = backupAlarm(compose.activity)!!.triggerAtTime }
        // With the schedule left as it is, the next backup falls at 02:00 on a later moment.
        assertEquals(2, next.get(Calendar.HOUR_OF_DAY))
        assertTrue(next.timeInMillis > System.currentTimeMillis())

        // A third tap turns the feature off and must also cancel the pending alarm.
        tapAutoBackupSwitch()
        assertFalse(AutoBackupManager.isAutoBackupEnabled(context))
        assertNull(backupAlarm(compose.activity))
    }

    @Test fun settingsDialogStoresTheScheduleAndShowsIt() {
        compose.openSettings()
        compose.tapSetting("备份设置")
        compose.onNodeWithText("按周").performClick()
        compose.onNodeWithText("周三").performClick()
        compose.onNodeWithText("保存").performClick()
        // The weekly choice shows in the summary as 每周三. It is stored as day 3, with 0 standing
        // for Sunday.
        compose.waitForText("每周三")
        assertEquals(AutoBackupManager.BackupType.WEEKLY, AutoBackupManager.getBackupType(context))
        assertEquals(3, AutoBackupManager.getBackupWeeklyDay(context))
    }

    @Test fun customFolderListsRestoresAndDeletesBackups() {
        DocumentsProviderStandIn.register()
        val folder = File(android.os.Environment.getExternalStorageDirectory(), "备份盘").apply { mkdirs() }
        contact("旧的")
        // The older backup holds only 旧的. The newer one, made after 新的 is added, has its modified
        // time moved a minute ahead so it lists first.
        backupTo(File(folder, "auto_backup_20240101_020000.zip"))
        contact("新的")
        backupTo(File(folder, "auto_backup_20240102_020000.zip")).setLastModified(System.currentTimeMillis() + 60_000)
        // Enabling from code also writes a first backup into Downloads, which is the third entry
        // counted below.
        AutoBackupManager.setAutoBackupEnabled(context, true)
        waitUntil("the first backup in Downloads") { downloadsBackups.list()?.any { it.startsWith("auto_backup_") } == true }

        compose.openSettings()
        compose.tapSetting("自定义")
        answerPicker(compose.activity, DocumentsProviderStandIn.treeUri("备份盘"))
        compose.waitForText("备份位置：自定义目录(备份盘)")
        assertEquals(1, context.contentResolver.persistedUriPermissions.size)

        compose.tapSetting("查看备份")
        compose.waitForText("auto_backup_20240101_020000.zip")
        assertEquals(3, compose.onAllNodesWithText("恢复").fetchSemanticsNodes().size) // two in the folder, one in Downloads
        // The first 删除 belongs to the newest file, so the 20240102 backup goes. The first 恢复 then
        // belongs to 20240101, which holds only 旧的.
        compose.onAllNodesWithText("删除")[0].performClick()
        waitUntil("the delete") { ShadowToast.getTextOfLatestToast() == "已删除" }
        assertFalse(File(folder, "auto_backup_20240102_020000.zip").exists())
        compose.onAllNodesWithText("恢复")[0].performClick()
        compose.onNodeWithText("覆盖恢复").performClick()
        waitUntil("the restore") { ShadowToast.getTextOfLatestToast() == "数据恢复成功" }
        assertEquals(listOf("旧的"), names())

        // Removing the custom folder sends backups back to the Downloads folder, as the label
        // shows.
        compose.tapSetting("删除自定义")
        compose.waitForText("备份位置：Downloads/业务通讯录备份")
        assertEquals("", AutoBackupManager.getBackupDirUri(context))
    }
}
