/*
 * Checks birthday reminders at three levels: LunarCalendar's lunar-to-solar conversion against
 * known dates, the trigger times that BirthdayReminderScheduler gives for solar and lunar
 * birthdays, and the path from a fired alarm through the posted notification to MainActivity
 * showing the contact. Alarms are found in the shadow AlarmManager by the PendingIntent request
 * code, which is the contact id plus 20000. Expected times are turned into epoch millis in the
 * system default zone, so the test does not depend on the zone it runs in.
 */
package com.ralrevo.plus

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.utils.BirthdayReminderScheduler
import com.ralrevo.plus.utils.LunarCalendar
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Lunar dates, the next-birthday rules of the scheduler, and the reminder from alarm to the opened contact. */
@RunWith(RobolectricTestRunner::class)
class ContactsBirthdayTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use fetches the shadow of the current AlarmManager service.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    /**
     * lunarToSolar returns a java.util.Date, so it is brought to a LocalDate in the default zone
     * before comparing.
     */
    private fun day(date: java.util.Date) = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
    private fun millis(time: LocalDateTime) = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * Returns null when no alarm has the request code, so a missing alarm fails the assertEquals
     * instead of throwing here.
     */
    private fun alarmAt(contactId: Int) =
        alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).requestCode == contactId + 20000 }?.triggerAtTime

    @Test fun lunarDatesConvertToSolar() {
        // New years at both ends of the table, and in between.
        assertEquals(LocalDate.of(1900, 1, 31), day(LunarCalendar.lunarToSolar(1900, 1, 1, false)))
        assertEquals(LocalDate.of(2000, 2, 5), day(LunarCalendar.lunarToSolar(2000, 1, 1, false)))
        assertEquals(LocalDate.of(2025, 1, 29), day(LunarCalendar.lunarToSolar(2025, 1, 1, false)))
        assertEquals(LocalDate.of(2100, 2, 9), day(LunarCalendar.lunarToSolar(2100, 1, 1, false)))
        // Mid-autumn; a leap month comes after the month of its name; a year without that leap month ignores the flag.
        assertEquals(LocalDate.of(2024, 9, 17), day(LunarCalendar.lunarToSolar(2024, 8, 15, false)))
        assertEquals(LocalDate.of(2023, 2, 20), day(LunarCalendar.lunarToSolar(2023, 2, 1, false)))
        // The leap second month of 2023 starts 30 days after the ordinary one, one lunar month
        // later.
        assertEquals(LocalDate.of(2023, 3, 22), day(LunarCalendar.lunarToSolar(2023, 2, 1, true)))
        assertEquals(LocalDate.of(2025, 7, 25), day(LunarCalendar.lunarToSolar(2025, 6, 1, true)))
        assertEquals(LocalDate.of(2024, 7, 6), day(LunarCalendar.lunarToSolar(2024, 6, 1, true)))
    }

    @Test fun remindersAreArmedForTheNextBirthday() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val today = LocalDate.now()
        // In ten days, three days ahead at 09:30: seven days from today.
        val soon = today.plusDays(10)
        // Only the month and day of the stored birthday pick the next occurrence, and the year
        // 1990 plays no part; the month and day are written here without padding.
        BirthdayReminderScheduler.scheduleBirthdayReminder(context, 1, "甲", "1990-${soon.monthValue}-${soon.dayOfMonth}", false, "09:30", 3)
        assertEquals(millis(today.plusDays(7).atTime(9, 30)), alarmAt(1))
        // Ten days ago: next year's.
        val past = today.minusDays(10)
        // A zero-padded date is accepted too; the expected 09:00 on the birthday itself is what
        // the call gives when the lunar flag, time and advance days are left out.
        BirthdayReminderScheduler.scheduleBirthdayReminder(context, 2, "乙", "%04d-%02d-%02d".format(1985, past.monthValue, past.dayOfMonth))
        assertEquals(millis(past.plusYears(1).atTime(9, 0)), alarmAt(2))
        // Lunar 8/15: the next mid-autumn day still ahead.
        val midAutumn = listOf(LocalDate.of(2025, 10, 6), LocalDate.of(2026, 9, 25), LocalDate.of(2027, 9, 15),
            LocalDate.of(2028, 10, 3), LocalDate.of(2029, 9, 22), LocalDate.of(2030, 9, 12), LocalDate.of(2031, 10, 1))
            .map { it.atTime(8, 0) }.first { it.isAfter(LocalDateTime.now()) }
        // With advance 0, the alarm falls on the lunar day itself at the given time.
        BirthdayReminderScheduler.scheduleBirthdayReminder(context, 3, "丙", "1970-8-15", true, "08:00", 0)
        assertEquals(millis(midAutumn), alarmAt(3))
    }

    @Test fun alarmPostsOnTheBirthdayChannelAndItsTapOpensTheContact() {
        TestHost.assumeStoreLoads()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val soon = LocalDate.now().plusDays(5)
        val id = runBlocking {
            ServiceLocator.getContactRepository(context).insertContact(
                Contact(name = "寿星", phone = "13700000000", birthday = "1990-${soon.monthValue}-${soon.dayOfMonth}", birthdayAdvanceDays = 2)
            ).toInt()
        }
        // Arms alarms from the stored contacts rather than by a direct schedule call, so this
        // contact's alarm is built from its repository row, with advance 2.
        BirthdayReminderScheduler.rescheduleAllBirthdays(context)
        alarms.fireAlarm(alarms.scheduledAlarms.first { shadowOf(it.operation).requestCode == id + 20000 })
        // Runs the work that firing the alarm posted to the main looper, so the notification
        // exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The notification id is the same as the alarm's request code, the contact id plus 20000.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(id + 20000)
        assertNotNull(notification)
        assertEquals("birthday_channel", notification.channelId)
        // The 2 comes from birthdayAdvanceDays = 2, and the name is taken from the stored contact.
        assertEquals("2 天后是 寿星 的生日，提前准备祝福吧！", notification.extras.getCharSequence("android.text").toString())

        // Sending the content intent records an activity start on the shadow Application;
        // launching MainActivity with that intent must show the contact's phone number, which
        // proves the tap opens that contact.
        notification.contentIntent.send()
        val tap = shadowOf(context as Application).nextStartedActivity
        ActivityScenario.launch<MainActivity>(tap).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("13700000000").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
