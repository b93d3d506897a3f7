/*
 * Tests the contact detail page that opens when a name in MainActivity's list is tapped. Contacts
 * are inserted through the repository before launch, and each tap is then checked by its effect:
 * the clipboard's primary clip, intents recorded by the shadow Application, rows in the ObjectBox
 * box, and alarms in the shadow AlarmManager. open needs a name that the list shows; it waits for
 * that row and then for the page's "基本信息" heading.
 */
package com.ralrevo.plus

import android.app.AlarmManager
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.utils.BirthdayReminderScheduler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** A contact's detail page, opened from the contact list: copy, call, map, and its menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ContactsDetailTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so the shadow of the application is fetched on each use.
     */
    private val app get() = shadowOf(context as Application)

    /**
     * Runs before each test, ahead of any insert.
     */
    @Before fun store() = TestHost.assumeStoreLoads()

    /**
     * Blocks on the suspending insert and returns the new row's id as an Int.
     */
    private fun add(contact: Contact) = runBlocking { ServiceLocator.getContactRepository(context).insertContact(contact).toInt() }

    /**
     * Polls for up to 10 s; waitUntil throws a timeout if the text never appears.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The activity the screen started for an action (permission requests come in between). */
    private fun started(action: String): Intent = generateSequence { app.nextStartedActivity }.first { it.action == action }

    private fun open(name: String) {
        waitFor(name)
        compose.onNodeWithText(name).performClick()
        waitFor("基本信息")
    }

    @Test fun fieldsCopyCallAndMap() {
        add(Contact(name = "张三", phone = "13800000001; 13900000002", phoneLabels = "手机; 公司", email = "zhang@example.com",
            company = "远航公司", position = "经理", address = "北京市海淀区", birthday = "1990-05-12", birthdayIsLunar = true, remark = "老客户"))
        ActivityScenario.launch(MainActivity::class.java).use {
            open("张三")
            // The birthday is shown as stored, and the lunar flag shows up as the "生日（农历）" label.
            listOf("远航公司", "经理", "1990-05-12", "生日（农历）", "老客户").forEach { compose.onNodeWithText(it).assertExists() }

            compose.onNodeWithText("zhang@example.com").performClick()
            // Tapping the email copies it, and the clipboard's first item holds the plain address.
            assertEquals("zhang@example.com", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

            // Without CALL_PHONE the number goes to the dialer.
            compose.onNodeWithContentDescription("公司").performClick()
            // Labels pair with numbers by index ("手机; 公司"), so the action described as "公司" dials
            // the second number.
            assertEquals("tel:13900000002", started(Intent.ACTION_DIAL).dataString)

            compose.onNodeWithContentDescription("地址").performClick()
            // The address is URI-encoded into the geo query that opens a map.
            assertEquals("geo:0,0?q=" + android.net.Uri.encode("北京市海淀区"), started(Intent.ACTION_VIEW).dataString)
        }
    }

    @Test fun menuGoesToListAndNotebookAndDeletesAfterConfirm() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // 李四 has no birthday and is used only for the menu's navigation items.
        add(Contact(name = "李四"))
        val id = add(Contact(name = "王二", birthday = "1988-3-8"))
        // The alarm is armed before launch, so the test can show that deleting the contact removes
        // it.
        BirthdayReminderScheduler.scheduleBirthdayReminder(context, id, "王二", "1988-3-8")
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // A local function, so each call reads the current alarms again.
        fun armed() = alarms.scheduledAlarms.any { shadowOf(it.operation).requestCode == id + 20000 }
        ActivityScenario.launch(MainActivity::class.java).use {
            open("李四")
            compose.onNodeWithContentDescription("更多操作").performClick()
            compose.onNodeWithText("联系人列表").performClick()
            open("李四")
            compose.onNodeWithContentDescription("更多操作").performClick()
            compose.onNodeWithText("笔记本").performClick()
            waitFor("暂无笔记")
        }
        // A fresh launch, so the second part starts from the list again.
        ActivityScenario.launch(MainActivity::class.java).use {
            open("王二")
            assertTrue(armed())
            compose.onNodeWithContentDescription("更多操作").performClick()
            compose.onNodeWithText("删除").performClick()
            compose.onNodeWithText("取消").performClick()
            // Cancelling the dialog leaves the row in the store.
            assertNotNull(stored(id))
            compose.onNodeWithContentDescription("更多操作").performClick()
            compose.onNodeWithText("删除").performClick()
            compose.onNodeWithText("删除联系人").assertExists()
            // The dialog's confirm button is also "删除"; onLast picks it over the earlier node with
            // the same text.
            compose.onAllNodesWithText("删除").onLast().performClick()
            // The delete runs after the tap returns, so the box is polled until the row is gone.
            compose.waitUntil(10_000) { stored(id) == null }
            // After deletion the screen goes back to the list, where 李四 is shown.
            waitFor("李四")
            assertNull(stored(id))
            // Deleting the contact also removes its birthday alarm.
            assertFalse(armed())
        }
    }

    /**
     * box.get returns null for an id with no row, which the deletion checks rely on.
     */
    private fun stored(id: Int) = ObjectBoxDatabase.getInstance(context).boxFor(ContactObx::class.java).get(id.toLong())
}
