/*
 * Checks the backup rules through AutoBackupManager and the shadow AlarmManager, without any UI.
 * nextAlarm sets a schedule type and reads back the alarm that the type change armed, so each
 * schedule's computed time can be compared with LocalDateTime arithmetic. The retention test fills
 * both the custom documents folder and the MediaStore Downloads folder with five old automatic
 * backups, then runs one backup and checks which files remain. The last test fires the armed alarm
 * and waits for the backup and the next alarm.
 */
package com.ralrevo.plus

import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore
import com.ralrevo.plus.BackupTestSupport.backupAlarm
import com.ralrevo.plus.BackupTestSupport.context
import com.ralrevo.plus.BackupTestSupport.downloadsBackups
import com.ralrevo.plus.FollowUpTestSupport.waitUntil
import com.ralrevo.plus.stubs.DocumentsProviderStandIn
import com.ralrevo.plus.stubs.MediaStoreStandIn
import com.ralrevo.plus.utils.AutoBackupManager
import com.ralrevo.plus.utils.AutoBackupManager.BackupType
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** The scheduled backup: when the next one is due, keeping the last five, and the alarm running it. */
@RunWith(RobolectricTestRunner::class)
class BackupRulesTest {
    @Before fun setUp() {
        TestHost.assumeStoreLoads()
        MediaStoreStandIn.register()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /**
     * Relies on setBackupType re-arming the alarm whenever the feature is enabled. Without that,
     * the alarm read back would belong to the previous type.
     */
    private fun nextAlarm(type: BackupType): LocalDateTime {
        AutoBackupManager.setBackupType(context, type)
        return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(backupAlarm()!!.triggerAtTime), ZoneId.systemDefault())
    }

    @Test fun nextBackupTimeFollowsEachSchedule() {
        // The enabled flag is written straight to prefs. setAutoBackupEnabled, as used elsewhere,
        // would also start a backup.
        context.getSharedPreferences("auto_backup_prefs", 0).edit().putBoolean("auto_backup_enabled", true).commit()
        val now = LocalDateTime.now()
        val today = LocalDate.now()
        // Every 02:00 over the next eight days that is still ahead of now. Every weekday appears
        // at least once, so first() always finds a match.
        val first2am = (0L..7L).map { today.plusDays(it).atTime(2, 0) }.filter { it > now }

        AutoBackupManager.setBackupIntervalHours(context, 6)
        val hourly = nextAlarm(BackupType.HOURLY)
        // Hourly mode fires six hours from now, checked within a one-minute margin either side.
        assertTrue(hourly > now.plusHours(6).minusMinutes(1) && hourly < now.plusHours(6).plusMinutes(1))

        AutoBackupManager.setBackupIntervalDays(context, 3)
        val todays2am = today.atTime(2, 0)
        // Daily mode with a three-day interval uses today's 02:00 if it is still ahead. Otherwise
        // it moves three days on, so at 10:00 the alarm is 02:00 three days later.
        assertEquals(if (todays2am > now) todays2am else todays2am.plusDays(3), nextAlarm(BackupType.DAILY))

        AutoBackupManager.setBackupWeeklyDay(context, 3) // 0 = 周日 … 3 = 周三
        assertEquals(first2am.first { it.dayOfWeek == DayOfWeek.WEDNESDAY }, nextAlarm(BackupType.WEEKLY))
        AutoBackupManager.setBackupWeeklyDay(context, 0)
        assertEquals(first2am.first { it.dayOfWeek == DayOfWeek.SUNDAY }, nextAlarm(BackupType.WEEKLY))

        AutoBackupManager.setBackupMonthlyDay(context, 15)
        val fifteenth = today.withDayOfMonth(15).atTime(2, 0)
        // Monthly mode uses the 15th at 02:00, or the same day next month once this month's has
        // passed.
        assertEquals(if (fifteenth > now) fifteenth else fifteenth.plusMonths(1), nextAlarm(BackupType.MONTHLY))
    }

    @Test fun keepsTheLastFiveAutomaticBackupsInTheCustomFolderAndInDownloads() {
        DocumentsProviderStandIn.register()
        val folder = File(Environment.getExternalStorageDirectory(), "备份盘").apply { mkdirs() }
        // The backup from day i gets a modified time of i days after the epoch, so the day-1 file
        // is the oldest.
        val old = (1..5).map { i ->
            File(folder, "auto_backup_2024010${i}_020000.zip").apply { writeText("old"); setLastModified(i * 86_400_000L) }
        }
        File(folder, "mine.zip").writeText("kept: not an automatic backup")
        AutoBackupManager.setBackupDirUri(context, DocumentsProviderStandIn.treeUri("备份盘").toString())
        assertTrue(runBlocking { AutoBackupManager.executeBackupNowSuspend(context) })
        val names = folder.list()!!.toList()
        // The oldest file is pruned to make room for the new one. mine.zip does not match the
        // automatic-backup pattern and is left alone.
        assertEquals(old.drop(1).map { it.name }, names.filter { name -> old.any { it.name == name } }.sorted())
        assertEquals(6, names.size) // the four newest old ones, the new one and mine.zip

        // The second half repeats the check in Downloads, where the old backups are written as
        // MediaStore rows under the backup folder.
        AutoBackupManager.clearBackupDirUri(context)
        (1..5).forEach { i ->
            val row = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, "auto_backup_2024010${i}_020000.zip")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/业务通讯录备份")
            }
            context.contentResolver.openOutputStream(context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row)!!)!!.use { it.write(1) }
        }
        assertTrue(runBlocking { AutoBackupManager.executeBackupNowSuspend(context) })
        val kept = downloadsBackups.list()!!.sorted()
        assertEquals(5, kept.size)
        // The new backup's name carries the current date, so it sorts after the four survivors,
        // 20240102 to 20240105.
        assertEquals((2..5).map { "auto_backup_2024010${it}_020000.zip" }, kept.take(4))
    }

    @Test fun alarmRunsTheBackupThroughTheServiceAndArmsTheNext() {
        context.getSharedPreferences("auto_backup_prefs", 0).edit().putBoolean("auto_backup_enabled", true).commit()
        AutoBackupManager.scheduleAutoBackup(context)
        val alarms = shadowOf(context.getSystemService(android.app.AlarmManager::class.java))
        // Firing the alarm delivers it to AutoBackupReceiver. The wait covers both the backup file
        // and the arming of the next alarm.
        alarms.fireAlarm(backupAlarm()!!)
        waitUntil("the backup in Downloads and the next alarm") {
            downloadsBackups.list()?.any { it.startsWith("auto_backup_") } == true && backupAlarm() != null
        }
        assertTrue(backupAlarm()!!.triggerAtTime > System.currentTimeMillis())
    }
}
