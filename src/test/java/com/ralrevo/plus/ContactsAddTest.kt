/*
 * Drives the add-contact form of MainActivity end to end under Robolectric, fills every field, and
 * then reads the stored ContactObx back from the ObjectBox box to check how the form's input was
 * normalised. A category is inserted through the repository before launch, so that the category
 * picker can offer it. Exact alarms are allowed before saving, and afterwards the test looks for
 * the birthday alarm in the shadow AlarmManager by its PendingIntent request code.
 */
package com.ralrevo.plus

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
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
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.di.ServiceLocator
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** A contact added from the list's "+" with every field; its birthday reminder is armed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ContactsAddTest {
    /**
     * The empty rule owns no activity: ActivityScenario launches MainActivity inside the test, and
     * the rule queries whatever that activity composes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Matches the one editable node whose text or label is label; it fails if none or several
     * match, so it is used only for labels the form shows once.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test fun addsAContactWithEveryFieldButNotWithoutAName() {
        TestHost.assumeStoreLoads()
        // Lets the shadow AlarmManager report that exact alarms may be scheduled, so the reminder
        // can be armed on save.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Inserted before launch so the category list already holds it; the id is kept as an Int
        // and compared as a Long with categoryId below.
        val friends = runBlocking { ServiceLocator.getCategoryRepository(context).insertCategory(Category(name = "朋友")).toInt() }
        val box = ObjectBoxDatabase.getInstance(context).boxFor(ContactObx::class.java)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The list is composed after launch returns, so the test polls for its title for up to
            // 10 s.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("通讯录").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("添加联系人").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("姓名").fetchSemanticsNodes().isNotEmpty() }
            field("电话").performTextInput("138 0000 0001")
            // A phone number alone leaves Save disabled, so a name is needed before the contact
            // can be stored.
            compose.onNodeWithText("保存").assertIsNotEnabled()
            field("姓名").performTextInput("周九")
            field("标签").performTextInput("手机")
            compose.onNodeWithText("+ 添加电话").performClick()
            // After "+ 添加电话" there are two phone fields and two label fields; onLast takes the new
            // row, which relies on it coming last in semantics order.
            compose.onAllNodes(hasSetTextAction() and hasText("电话")).onLast().performTextInput("021-1234")
            compose.onAllNodes(hasSetTextAction() and hasText("标签")).onLast().performTextInput("办公")
            field("邮箱").performTextInput("zhou@example.com")
            field("公司").performTextInput("远航")
            field("职位").performTextInput("经理")
            field("地址").performTextInput("杭州市")
            compose.onNodeWithText("未分类").performClick()
            compose.onNodeWithText("朋友").performClick()
            compose.onNodeWithText("选择生日").performClick()
            // Picks the day-15 cell of the month the date picker opens on, matched by the
            // substring " 15, "; that month is the current one, which is why the birthday
            // assertion uses today's year and month.
            compose.onNode(hasText(" 15, ", substring = true) and hasClickAction()).performClick()
            compose.onNodeWithText("确定").performClick()
            compose.onAllNodes(isToggleable())[0].performClick() // 农历生日
            // Replacement rather than input, because these fields already hold default values that
            // typing would append to.
            field("提醒时间").performTextReplacement("08:30")
            field("提前天数").performTextReplacement("3")
            field("备注").performTextInput("展会认识")
            compose.onNodeWithText("保存").performClick()
            // Save returns before the write lands, so the box is polled until the new name shows
            // up.
            compose.waitUntil(10_000) { box.all.any { it.name == "周九" } }
        }
        // Holds today's date; only its year and month are used, to match the picker's month.
        val month = LocalDate.now()
        val saved = box.all.first { it.name == "周九" }
        with(saved) {
            // Worked: "138 0000 0001" becomes 13800000001 and "021-1234" becomes 0211234, with the
            // numbers joined by "; " in entry order and the labels joined the same way, index for
            // index.
            assertEquals("13800000001; 0211234", phone)
            assertEquals("手机; 办公", phoneLabels)
            assertEquals(listOf("zhou@example.com", "远航", "经理", "杭州市", "展会认识"), listOf(email, company, position, address, remark))
            assertEquals(friends.toLong(), categoryId)
            // The month is expected without zero padding; for example, March 2025 gives
            // "2025-3-15".
            assertEquals("${month.year}-${month.monthValue}-15", birthday)
            assertTrue(birthdayIsLunar && birthdayReminderEnabled)
            assertEquals("08:30" to 3, birthdayReminderTime to birthdayAdvanceDays)
        }
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The alarm is armed after the save, so it is polled for; its request code is the contact
        // id plus 20000, so contact 7 gives 20007.
        compose.waitUntil(10_000) { alarms.scheduledAlarms.any { shadowOf(it.operation).requestCode == saved.id.toInt() + 20000 } }
    }
}
