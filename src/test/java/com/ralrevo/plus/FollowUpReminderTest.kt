/*
 * Drives contact follow-up reminders end to end under Robolectric. Each case seeds a contact and
 * its follow-ups through FollowUpTestSupport, arms them with ReminderScheduler and fires the
 * pending intent held under request code 300000 plus the follow-up id, then waits for the
 * notification posted under that same number. The once test checks that the stored follow-up is
 * marked reminded and that no alarm remains. It then checks that the tap intent opens MainActivity
 * on the follow-up and clears the notification. The repeating test checks that each repeat kind is
 * re-armed at its next time, both in the alarm manager and in the stored reminderDate.
 */
package com.ralrevo.plus

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.ralrevo.plus.FollowUpTestSupport.alarm
import com.ralrevo.plus.FollowUpTestSupport.context
import com.ralrevo.plus.FollowUpTestSupport.stored
import com.ralrevo.plus.FollowUpTestSupport.waitUntil
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.NoteFollowUpObx
import com.ralrevo.plus.utils.ReminderScheduler
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** A contact follow-up's alarm is delivered as the host would: notification, next alarm, tap. */
@RunWith(RobolectricTestRunner::class)
class FollowUpReminderTest {
    /**
     * An empty rule, because the once test launches MainActivity itself from the notification's
     * tap intent, so nothing is started before a test body runs.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so each read takes the shadow of the application's NotificationManager at that
     * moment.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * Converts a local wall time to epoch millis in the system zone, the unit in which alarm
     * trigger times and the stored reminderDate are compared.
     */
    private fun millis(time: LocalDateTime) = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Arms the follow-up through the scheduler, then delivers its alarm's pending intent. */
    private fun armAndFire(followUp: FollowUp): Int {
        // The repository returns the new id, and the scheduler gets a copy carrying it, because
        // the alarm is then looked up under 300000 + id.
        val id = FollowUpTestSupport.followUp(followUp)
        ReminderScheduler.scheduleExactReminder(context, followUp.copy(id = id))
        // The !! fails the test at once if the scheduler armed nothing under that request code.
        shadowOf(context.getSystemService(AlarmManager::class.java)).fireAlarm(alarm(300000 + id)!!)
        // The receiver works off the main thread, so this polls, idling the main looper, for up to
        // 15 seconds until the notification with the same number exists.
        waitUntil("notification of follow-up $id") { notifications.getNotification(300000 + id) != null }
        return id
    }

    @Test fun onceReminderNotifiesAndItsTapOpensTheContactsFollowUpTab() {
        TestHost.assumeStoreLoads()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val contactId = FollowUpTestSupport.contact("赵六")
        // A note follow-up numbered like the contact's (both boxes count from 1) must not take its alarm.
        val noteFollowUpId = ObjectBoxDatabase.getInstance(context).boxFor(NoteFollowUpObx::class.java)
            .put(NoteFollowUpObx(noteId = 1, content = "笔记跟进", reminderType = 1, reminderDate = System.currentTimeMillis() + 86_400_000))
        val id = armAndFire(FollowUp(contactId = contactId, content = "回访客户", reminderType = 1, reminderDate = System.currentTimeMillis() + 30_000))
        // Confirms the setup really gave both boxes the same id; otherwise the guard against the
        // note follow-up taking this alarm would test nothing.
        assertEquals(noteFollowUpId.toInt(), id)
        val notification = notifications.getNotification(300000 + id)
        // The title is the fixed prefix followed by the contact's stored name, 赵六 here.
        assertEquals("reminder_channel", notification.channelId)
        assertEquals("跟进提醒：赵六", notification.extras.getCharSequence("android.title").toString())
        // Marking happens in the receiver's background work, hence the wait; once it is done, a
        // once-only reminder has no alarm left.
        waitUntil("marked as reminded") { stored(contactId)[0].isReminded }
        assertNull(alarm(300000 + id))

        // Under Robolectric, sending the content intent records the started activity on the
        // application shadow, which is where the next line reads it.
        notification.contentIntent.send()
        val tap = shadowOf(context as Application).nextStartedActivity
        ActivityScenario.launch<MainActivity>(tap).use {
            // assertIsDisplayed throws until the follow-up text shows, so runCatching turns it
            // into a poll condition; seeing it proves the tap reached the contact's follow-up tab.
            compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("回访客户").assertIsDisplayed() }.isSuccess }
            // Opening the app from the tap removed the notification.
            assertNull(notifications.getNotification(300000 + id))
        }
    }

    @Test fun repeatingRemindersAreArmedAgainAtTheirNextTime() {
        TestHost.assumeStoreLoads()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val contactId = FollowUpTestSupport.contact("周八")
        // Truncated to the minute, so every expected time below falls on a whole minute.
        val now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)
        val today = now.toLocalDate()
        // Checks both the alarm trigger time and the stored reminderDate, so re-arming has to
        // update the store as well as the alarm manager.
        fun rearmedAt(id: Int, expected: LocalDateTime) {
            waitUntil("follow-up $id re-armed") { alarm(300000 + id)?.triggerAtTime == millis(expected) }
            assertEquals(millis(expected), stored(contactId).first { it.id == id.toLong() }.reminderDate)
        }

        // Every 2 days from a start 5 days ago: armed at start + 6 days, then the next is start + 8 days.
        val start = now.minusDays(5)
        val every = armAndFire(FollowUp(contactId = contactId, content = "间隔", followDate = millis(start.minusHours(3)),
            reminderType = 2, reminderDate = millis(start), reminderInterval = 2 * 86_400_000L, reminderIntervalUnit = "天"))
        rearmedAt(every, start.plusDays(8))

        // Today (already past 00:00) and the day after tomorrow: the day after tomorrow.
        val weekDays = listOf(today, today.plusDays(2)).joinToString(",") { it.dayOfWeek.value.toString() }
        val weekly = armAndFire(FollowUp(contactId = contactId, content = "每周", reminderType = 3,
            reminderWeekDays = weekDays, reminderTime = "00:00", reminderDate = System.currentTimeMillis()))
        // Week days are ISO numbers from dayOfWeek.value, 1 for Monday through 7; with today's
        // 00:00 gone, the next match is two days ahead at midnight.
        rearmedAt(weekly, today.plusDays(2).atStartOfDay())

        // Today's day of the month at 00:00 has passed: the same day next month, kept within its length.
        val monthly = armAndFire(FollowUp(contactId = contactId, content = "每月", reminderType = 4,
            reminderMonthDays = "${today.dayOfMonth}", reminderTime = "00:00", reminderDate = System.currentTimeMillis()))
        // plusMonths clamps to the month's length, e.g. on 31 January the expected time is 28 or
        // 29 February at 00:00.
        rearmedAt(monthly, today.plusMonths(1).atStartOfDay())

        // Yesterday's month and day: next year.
        val yesterday = today.minusDays(1)
        val yearly = armAndFire(FollowUp(contactId = contactId, content = "每年", reminderType = 5, reminderYearMonth = yesterday.monthValue,
            reminderYearDay = yesterday.dayOfMonth, reminderYearStartYear = yesterday.year, reminderTime = "09:00", reminderDate = System.currentTimeMillis()))
        // The start year is yesterday's year, so this year's date has already passed and the next
        // one is a year on at 09:00; plusYears turns 29 February into 28.
        rearmedAt(yearly, yesterday.plusYears(1).atTime(9, 0))
        // Repeating reminders stay unmarked after firing, unlike the once-only reminder.
        assertTrue(stored(contactId).none { it.isReminded })
    }
}
