/*
 * Sets note reminders from the note detail and follows one through the alarm and notification path
 * under Robolectric shadows. The alarm is looked up by the reminder id plus 10000 and the
 * notification by the note id plus 10000. Both ids are read back from the store. The hourly test
 * fires the alarm by hand, then waits for the notification and the re-armed alarm. After that it
 * cancels, restores and deletes from the reminder list, and finally replays the notification's tap
 * intent into a new activity.
 */
package com.ralrevo.plus

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.ralrevo.plus.FollowUpTestSupport.alarm
import com.ralrevo.plus.FollowUpTestSupport.waitUntil
import com.ralrevo.plus.NoteTestSupport.context
import com.ralrevo.plus.NoteTestSupport.waitFor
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

/** A note reminder set from the detail, fired as the host would, cancelled, restored and deleted. */
@RunWith(RobolectricTestRunner::class)
class NoteReminderTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun store() {
        NoteTestSupport.startHost()
        // The shadow allows exact alarms, so the app can arm them and alarm() can find them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /**
     * A getter, so each read takes the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Test fun weeklyReminderTakesEveryDay() {
        NoteTestSupport.note("每周笔记")
        ActivityScenario.launch(MainActivity::class.java).use {
            NoteTestSupport.openNote(compose, "每周笔记")
            compose.onNodeWithContentDescription("提醒").performClick()
            compose.onNodeWithContentDescription("新建提醒").performClick()
            // Searching the unmerged tree reaches the clickable node beneath the 单次提醒 field, which
            // opens the list of reminder types.
            compose.onNode(hasClickAction() and hasAnyAncestor(hasText("单次提醒")), useUnmergedTree = true).performClick()
            compose.onNodeWithText("每周提醒").performClick()
            "一二三四五六日".forEach { compose.onNodeWithText("周$it").performClick() }
            compose.onNodeWithText("确定").performClick()
            waitUntil("reminder stored") { NoteTestSupport.reminders.count() == 1L }
            assertEquals("1,2,3,4,5,6,7", NoteTestSupport.reminders.all.single().reminderWeekDays)
        }
    }

    @Test fun hourlyReminderFiresIsArmedAgainAndItsTapOpensTheNote() {
        val noteId = NoteTestSupport.note("提醒笔记").toInt()
        ActivityScenario.launch(MainActivity::class.java).use {
            NoteTestSupport.openNote(compose, "提醒笔记")
            compose.onNodeWithContentDescription("提醒").performClick()
            compose.onNodeWithContentDescription("新建提醒").performClick()
            compose.onNode(hasClickAction() and hasAnyAncestor(hasText("单次提醒")), useUnmergedTree = true).performClick()
            compose.onNodeWithText("间隔提醒").performClick()
            // An interval of 1 is stored with the unit 小时 as 3_600_000 ms, as the next assertion
            // shows.
            compose.onNode(hasSetTextAction() and hasText("间隔时间")).performTextInput("1")
            compose.onNodeWithText("确定").performClick()
            waitUntil("reminder stored") { NoteTestSupport.reminders.count() == 1L }
            val reminder = NoteTestSupport.reminders.all.single()
            assertEquals(listOf<Any?>(2, 3_600_000L, "小时"), listOf(reminder.reminderType, reminder.reminderInterval, reminder.reminderIntervalUnit))
            waitUntil("alarm armed") { alarm(reminder.id.toInt() + 10000) != null }
            // The first trigger time is kept so the re-armed alarm can be checked as exactly one
            // interval later.
            val first = alarm(reminder.id.toInt() + 10000)!!.triggerAtTime
            assertTrue(first > System.currentTimeMillis())

            // fireAlarm sends the alarm's pending intent, as the system would when the time
            // arrives.
            shadowOf(context.getSystemService(AlarmManager::class.java)).fireAlarm(alarm(reminder.id.toInt() + 10000)!!)
            waitUntil("notification") { notifications.getNotification(noteId + 10000) != null }
            // "android.title" is the notification's title extra, built from the note's title.
            assertEquals("笔记提醒：提醒笔记", notifications.getNotification(noteId + 10000).extras.getCharSequence("android.title").toString())
            // Repeating: armed again one interval later.
            waitUntil("re-armed") { alarm(reminder.id.toInt() + 10000)?.triggerAtTime == first + 3_600_000L }

            // Cancel, restore and delete from the reminder list.
            waitFor(compose, "待提醒")
            // 取消 on the list marks the reminder inactive and also removes its alarm.
            compose.onNodeWithText("取消").performClick()
            waitUntil("cancelled") { !NoteTestSupport.reminders.all.single().isActiveReminder }
            assertNull(alarm(reminder.id.toInt() + 10000))
            compose.onNodeWithText("历史").performClick()
            compose.onNodeWithText("恢复").performClick()
            waitUntil("restored") { NoteTestSupport.reminders.all.single().isActiveReminder && alarm(reminder.id.toInt() + 10000) != null }
            compose.onNodeWithText("提醒").performClick()
            compose.onNodeWithText("删除").performClick()
            // Both the row action and the confirm dialog read 删除; onLast takes the last match,
            // which is the dialog's button here.
            compose.onAllNodes(hasText("删除") and hasClickAction()).onLast().performClick()
            waitUntil("deleted") { NoteTestSupport.reminders.count() == 0L }
            assertNull(alarm(reminder.id.toInt() + 10000))
        }

        // The notification stays posted in the shadow after the activity closes; sending its
        // content intent records the activity start, which the test picks up next.
        val notification = notifications.getNotification(noteId + 10000)
        notification.contentIntent.send()
        val tap = shadowOf(context as Application).nextStartedActivity
        assertFalse(tap == null)
        // Launching with that intent opens the note's detail, so the 阅 button and the title are
        // both present.
        ActivityScenario.launch<MainActivity>(tap).use {
            waitFor(compose, "阅")
            compose.onNodeWithText("提醒笔记").assertExists()
        }
    }
}
