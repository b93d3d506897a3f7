/*
 * Edits every field of a stored contact through the detail menu's edit form, then checks the saved
 * ObjectBox row and the birthday alarm. The default time zone is moved west of UTC for the test
 * and set back after it to the zone captured when the instance was built. The test inserts a
 * category and a contact, opens the detail page, edits and saves, waits for the row to change, and
 * then edits again to turn the reminder off and confirm that the alarm is removed.
 */
package com.ralrevo.plus

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.di.ServiceLocator
import java.time.LocalDate
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** Every field of a contact edited from its detail page's menu; the birthday reminder follows the edit. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ContactsEditTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Captured when the instance is built, before the test changes the zone; JUnit builds a new
     * instance for each test.
     */
    private val zone = TimeZone.getDefault()

    /**
     * Runs even when the test fails, so a later test never inherits the Los Angeles zone.
     */
    @After fun restoreZone() = TimeZone.setDefault(zone)

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * Opens the edit form from the detail menu and waits for both its title and the contact's
     * name, so the form has loaded the stored values before any field is touched.
     */
    private fun edit(name: String) {
        compose.onNodeWithContentDescription("更多操作").performClick()
        compose.onNodeWithText("编辑").performClick()
        waitFor("编辑联系人")
        waitFor(name)
    }

    @Test fun editsEveryFieldAndRearmsTheReminder() {
        TestHost.assumeStoreLoads()
        // West of UTC, where the picker's day starts on the evening before.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val customers = runBlocking { ServiceLocator.getCategoryRepository(context).insertCategory(Category(name = "客户")).toInt() }
        val id = runBlocking {
            ServiceLocator.getContactRepository(context).insertContact(
                Contact(name = "赵六", phone = "13800000001", phoneLabels = "手机", email = "a@b.c", birthday = "1990-05-12")
            ).toInt()
        }
        val box = ObjectBoxDatabase.getInstance(context).boxFor(ContactObx::class.java)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        fun alarm() = alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).requestCode == id + 20000 }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("赵六")
            compose.onNodeWithText("赵六").performClick()
            edit("赵六")
            field("姓名").performTextReplacement("赵六六")
            // The phone field is matched by its current value; the saved form drops the hyphens,
            // giving 13800000009.
            field("13800000001").performTextReplacement("138-0000-0009")
            compose.onNodeWithText("+ 添加电话").performClick()
            // In this form, a new phone row's fields are labelled "电话号码" and "类型".
            compose.onAllNodes(hasSetTextAction() and hasText("电话号码")).onLast().performTextInput("13700000003")
            compose.onAllNodes(hasSetTextAction() and hasText("类型")).onLast().performTextInput("家庭")
            field("电子邮箱").performTextReplacement("zhao@example.com")
            field("公司").performTextInput("远航")
            field("职位").performTextInput("总监")
            field("地址").performTextInput("上海市")
            compose.onNodeWithText("未分类").performClick()
            compose.onNodeWithText("客户").performClick()
            // A day of the month the picker shows, then the lunar calendar.
            compose.onNodeWithContentDescription("选择生日").performClick()
            // Picks day 15 of the month the picker opens on; under the Los Angeles zone it must
            // still be saved as the 15th, as the assertion below expects.
            compose.onNode(hasText(" 15, ", substring = true) and hasClickAction()).performClick()
            compose.onNodeWithText("确定").performClick()
            // Opens the calendar-type selector, which shows "公历", and switches it to "农历".
            compose.onNodeWithText("公历").performClick()
            compose.onNodeWithText("农历").performClick()
            compose.onNodeWithContentDescription("选择时间").performClick()
            // Taps hour 10 on the time picker's dial; with the minutes untouched, the saved time
            // is 10:00.
            compose.onNodeWithContentDescription("10 hours").performClick()
            compose.onNodeWithText("确定").performClick()
            compose.onNodeWithContentDescription("提前提醒设置").performClick()
            // Sets the slider's progress to 5, which is saved as birthdayAdvanceDays 5.
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
            compose.onNodeWithText("确定").performClick()
            field("备注").performTextInput("重要")
            compose.onNodeWithText("保存").performClick()
            waitFor("基本信息")
            // The row is written after the page changes, so the test polls until the new name is
            // stored.
            compose.waitUntil(10_000) { box.get(id.toLong()).name == "赵六六" }
            val month = LocalDate.now()
            with(box.get(id.toLong())) {
                assertEquals("13800000009; 13700000003", phone)
                assertEquals("手机; 家庭", phoneLabels)
                assertEquals(listOf("zhao@example.com", "远航", "总监", "上海市", "重要"), listOf(email, company, position, address, remark))
                assertEquals(customers.toLong(), categoryId)
                // Expected zero-padded here: for example, March 2025 gives "2025-03-15".
                assertEquals("%04d-%02d-15".format(month.year, month.monthValue), birthday)
                assertTrue(birthdayIsLunar && birthdayReminderEnabled)
                assertEquals("10:00" to 5, birthdayReminderTime to birthdayAdvanceDays)
            }
            // After the edit the alarm is still armed, now built from the edited values.
            assertTrue(alarm() != null)

            // Reminder off: the alarm goes.
            edit("赵六六")
            // onNode requires exactly one toggleable node, the reminder switch; tapping it turns
            // the reminder off.
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("保存").performClick()
            compose.waitUntil(10_000) { !box.get(id.toLong()).birthdayReminderEnabled }
            // Saving with the reminder off removes the alarm for this contact's request code.
            assertFalse(alarm() != null)
        }
    }
}
