/*
 * Covers adding contact follow-ups from the detail page's 事项 tab. First the draft kept on cancel
 * is checked, along with a save that has no reminder. Then follow-ups are added with weekly,
 * monthly and yearly repeating reminders. add opens the form, sets the content and reminder type,
 * lets the caller pick days through a lambda and saves. It then waits until the new row's alarm is
 * scheduled for exactly its stored reminderDate. For each reminder the test works out the expected
 * next time from the current minute and compares it with reminderDate. contactId and activity are
 * set at the start of the test, before add is called.
 */
package com.ralrevo.plus

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.ralrevo.plus.FollowUpTestSupport.alarm
import com.ralrevo.plus.FollowUpTestSupport.context
import com.ralrevo.plus.FollowUpTestSupport.stored
import com.ralrevo.plus.FollowUpTestSupport.waitUntil
import com.ralrevo.plus.data.model.FollowUpObx
import com.ralrevo.plus.di.ServiceLocator
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager

/** Detail page → 事项 → 添加跟进记录: no reminder (with its draft), weekly, monthly, yearly. */
@RunWith(RobolectricTestRunner::class)
class FollowUpAddTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Converts a local date-time to epoch milliseconds in the system time zone, the unit
     * reminderDate is stored in.
     */
    private fun millis(time: LocalDateTime) = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * The row count from before the save lets the wait tell when a new row appears. The last
     * stored row is taken as the new one. The alarm is found by request code 300000 plus the row
     * id.
     */
    private fun add(content: String, type: String, choose: () -> Unit): FollowUpObx {
        val before = stored(contactId).size
        compose.onNodeWithText("添加跟进记录").performClick()
        compose.onNodeWithText("跟进内容").performTextInput(content)
        compose.onNodeWithContentDescription("下拉").performClick()
        compose.onNodeWithText(type).performClick()
        choose()
        compose.onNodeWithText("保存并关闭").performClick()
        waitUntil("$content armed") { stored(contactId).size > before && stored(contactId).last().let { alarm(300000 + it.id.toInt(), activity)?.triggerAtTime == it.reminderDate } }
        return stored(contactId).last()
    }

    /** A chip further down the form: scroll the form, then its row, as a finger would. */
    private fun chip(text: String) {
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("跟进内容"))).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * Assigned at the start of the test and read by add.
     */
    private var contactId = 0
    private lateinit var activity: android.app.Activity

    @Test fun addsFollowUpsWithEachRepeatingReminderAndKeepsTheDraft() {
        TestHost.assumeStoreLoads()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        contactId = FollowUpTestSupport.contact("李四")
        // The draft lives in this SharedPreferences file, under a key that ends with the contact
        // id.
        val drafts = context.getSharedPreferences("contact_followup_draft_prefs", Context.MODE_PRIVATE)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            activity = FollowUpTestSupport.activityOf(scenario)
            FollowUpTestSupport.openFollowUpTab(compose, "李四")
            compose.onNodeWithText("添加跟进记录").performClick()
            // Save stays disabled while the content is empty.
            compose.onNodeWithText("保存并关闭").assertIsNotEnabled()
            compose.onNodeWithText("跟进内容").performTextInput("草稿内容")
            compose.onNodeWithText("取消").performClick()
            compose.waitForIdle()
            assertEquals("草稿内容", drafts.getString("contact_followup_add_draft_$contactId", null))
            compose.onNodeWithText("添加跟进记录").performClick()
            compose.onNodeWithText("草稿内容").assertExists()
            compose.onNodeWithText("保存并关闭").performClick()
            waitUntil("no-reminder follow-up saved") { stored(contactId).size == 1 }
            assertNull(stored(contactId)[0].reminderDate)
            // A successful save removes the draft key.
            assertFalse(drafts.contains("contact_followup_add_draft_$contactId"))

            // Truncated to the minute because reminder times are kept at minute precision.
            val now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)
            val weekly = add("每周记录", "每周提醒") { compose.onNodeWithText("周三").performClick() }
            // "1,3" means Monday was already selected before Wednesday was tapped.
            assertEquals("1,3", weekly.reminderWeekDays)
            // After a save the form's time is reset to the current time, which the next reminder takes.
            val time = LocalTime.parse(weekly.reminderTime)
            assertFalse(time.isAfter(now.toLocalTime()))
            // Checks today and the next seven days for the first Monday or Wednesday at the
            // reminder time that is strictly after now. If today is Wednesday and the time equals
            // now, today is passed over and the result is the next Monday.
            val nextWeekly = (0L..7L).map { now.toLocalDate().plusDays(it).atTime(time) }
                .first { it.dayOfWeek in setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY) && it.isAfter(now) }
            assertEquals(millis(nextWeekly), weekly.reminderDate)

            val monthly = add("每月记录", "每月提醒") { chip("15") }
            assertEquals("1,15", monthly.reminderMonthDays)
            // Builds the candidates this month and next month on the 1st and 15th, in order, and
            // takes the first one not before now. For example, on the 20th the result is next
            // month's 1st.
            val nextMonthly = listOf(0L, 1L).flatMap { m -> listOf(1, 15).map { now.toLocalDate().plusMonths(m).withDayOfMonth(it).atTime(LocalTime.parse(monthly.reminderTime)) } }
                .first { !it.isBefore(now) }
            assertEquals(millis(nextMonthly), monthly.reminderDate)

            val year = now.year
            val yearly = add("每年记录", "每年提醒") {
                // The current year chip sets the start year. After that the month and day chips
                // may need scrolling.
                compose.onNodeWithText("$year").performClick()
                chip("12月")
                chip("31")
            }
            assertEquals(listOf(12, 31, year), listOf(yearly.reminderYearMonth, yearly.reminderYearDay, yearly.reminderYearStartYear))
            // Takes 31 December of this year at the reminder time, or the same date next year if
            // that moment has already passed.
            val nextYearly = now.toLocalDate().withMonth(12).withDayOfMonth(31).atTime(LocalTime.parse(yearly.reminderTime)).let { if (it.isBefore(now)) it.plusYears(1) else it }
            assertEquals(millis(nextYearly), yearly.reminderDate)

            val contact = runBlocking { ServiceLocator.getContactRepository(context).getContactById(contactId) }!!
            // The contact's latestFollowUp shows the content of the most recently added follow-up.
            assertEquals("每年记录", contact.latestFollowUp)
        }
    }
}
