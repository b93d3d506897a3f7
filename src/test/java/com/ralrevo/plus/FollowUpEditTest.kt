/*
 * Goes through every entry of a follow-up's long-press menu on the 事项 tab. The reminder is
 * cancelled, reactivated and cancelled again, then the content is copied, the entry is edited to a
 * weekly reminder, and finally it is deleted. At each step the stored row, the alarm with request
 * code 300000 + id, and whether the card shows the reminder time are checked together. The delete
 * must also remove the follow-up's comment and clear the contact's latest follow-up fields.
 */
package com.ralrevo.plus

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.ralrevo.plus.FollowUpTestSupport.alarm
import com.ralrevo.plus.FollowUpTestSupport.context
import com.ralrevo.plus.FollowUpTestSupport.stored
import com.ralrevo.plus.FollowUpTestSupport.waitUntil
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpCommentObx
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.utils.ContactFollowUpCommentHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager

/** Long-press menu of a follow-up on the 事项 tab: cancel/reactivate its reminder, copy, edit, delete. */
@RunWith(RobolectricTestRunner::class)
class FollowUpEditTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun menu(content: String, action: String) {
        compose.onNodeWithText(content).performTouchInput { longClick() }
        compose.onNodeWithText(action).performClick()
        compose.waitForIdle()
    }

    @Test fun cancelsReactivatesCopiesEditsAndDeletesAFollowUp() {
        TestHost.assumeStoreLoads()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val id = FollowUpTestSupport.contact("王五")
        // Rounds down to the whole minute and adds 24 × 60 minutes, so the time is this minute
        // tomorrow. For example, 10:37:42 becomes 10:37:00 the next day. The minute format on the
        // card then matches it exactly.
        val remindAt = (System.currentTimeMillis() / 60_000 + 24 * 60) * 60_000
        val fuId = FollowUpTestSupport.followUp(FollowUp(contactId = id, content = "原内容", reminderType = 1, reminderDate = remindAt))
        // This comment is stored only so the deletion at the end can be shown to remove it too.
        ContactFollowUpCommentHelper.addComment(FollowUp(id = fuId), "一条批注")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val activity = FollowUpTestSupport.activityOf(scenario)
            FollowUpTestSupport.openFollowUpTab(compose, "王五")
            // The card shows an active reminder's time.
            val reminderText = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(remindAt)) + "提醒"
            // Waits up to 5 s until the reminder text is present or absent, as given.
            fun showsReminder(shown: Boolean) = compose.waitUntil(5_000) { compose.onAllNodesWithText(reminderText).fetchSemanticsNodes().isNotEmpty() == shown }
            menu("原内容", "取消提醒")
            waitUntil("reminder cancelled") { !stored(id)[0].isActiveReminder }
            showsReminder(false)
            menu("原内容", "重新激活提醒")
            // Reactivating schedules the alarm again at the original reminder time.
            waitUntil("reminder reactivated") { stored(id)[0].isActiveReminder && alarm(300000 + fuId, activity)?.triggerAtTime == remindAt }
            showsReminder(true)
            menu("原内容", "取消提醒")
            waitUntil("alarm cancelled") { alarm(300000 + fuId, activity) == null && !stored(id)[0].isActiveReminder }
            showsReminder(false)

            menu("原内容", "复制内容")
            assertEquals("原内容", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())

            menu("原内容", "修改")
            compose.onNode(hasSetTextAction() and hasText("原内容")).performTextReplacement("改后内容")
            compose.onNodeWithContentDescription("下拉").performClick()
            compose.onNodeWithText("每周提醒").performClick()
            compose.onNodeWithText("保存").performClick()
            waitUntil("edit saved and armed") { stored(id)[0].content == "改后内容" && alarm(300000 + fuId, activity)?.triggerAtTime == stored(id)[0].reminderDate }
            stored(id)[0].let {
                // Switching to weekly stores type 3, weekday "1", time 09:00 and an active
                // reminder.
                assertEquals(listOf<Any?>(3, "1", "09:00", true), listOf(it.reminderType, it.reminderWeekDays, it.reminderTime, it.isActiveReminder))
            }
            val repository = ServiceLocator.getContactRepository(context)
            waitUntil("latest follow-up updated") { runBlocking { repository.getContactById(id) }?.latestFollowUp == "改后内容" }

            menu("改后内容", "删除")
            // The menu's 删除 opens a confirmation dialog, and this second click confirms it.
            compose.onNodeWithText("删除").performClick()
            waitUntil("follow-up deleted") { stored(id).isEmpty() && alarm(300000 + fuId, activity) == null }
            assertEquals(0L, ObjectBoxDatabase.getInstance(context).boxFor(FollowUpCommentObx::class.java).count())
            waitUntil("latest follow-up cleared") { runBlocking { repository.getContactById(id) }?.latestFollowUp == null }
            // The latest follow-up date is cleared along with the content.
            assertNull(runBlocking { repository.getContactById(id) }!!.latestFollowUpDate)
        }
    }
}
