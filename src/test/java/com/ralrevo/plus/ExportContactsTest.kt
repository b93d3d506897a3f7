/*
 * Checks the export screen reached from Settings, using three app contacts stored in setUp before
 * each test. The tests cover hiding contacts already in the phone book, selecting all, writing a
 * GBK CSV, copying to the phone's contacts under each conflict mode, splitting a contact that has
 * several numbers, and moving or deleting a selection. Each test launches the activity and calls
 * openExport. Every bulk operation goes through action, which opens the 批量操作 menu and picks one
 * entry. The phone book is read back through phoneBook or phoneNumbers, and the assertions sort
 * the results or keep only digits, so row order and number spacing do not affect them.
 */
package com.ralrevo.plus

import android.Manifest
import android.app.Application
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.stubs.ContactsProviderStandIn
import java.io.File
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The export screen (from Settings): filters, selection, CSV, phone contacts, bulk move and delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ExportContactsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() {
        TestHost.assumeStoreLoads()
        ContactsProviderStandIn.register()
        // Both contacts permissions are granted in advance, so writing to and reading from the
        // phone book does not stop at a permission request.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        runBlocking {
            val repo = ServiceLocator.getContactRepository(context)
            // Only Alice has a company, which the CSV row check below relies on.
            repo.insertContact(Contact(name = "Alice", phone = "13800000001", company = "ACME"))
            repo.insertContact(Contact(name = "Bob", phone = "13800000002"))
            repo.insertContact(Contact(name = "Carol", phone = "13800000003"))
        }
    }

    private fun openExport() {
        compose.openSettings()
        compose.tapSetting("导出联系人")
        // Carol is the last contact stored, so waiting for her name means the list has loaded.
        compose.waitForText("Carol")
    }

    /**
     * Opens the bulk-operation menu, waits until the given entry is shown, then clicks it and
     * waits for the UI to settle.
     */
    private fun action(title: String) {
        compose.onNodeWithContentDescription("批量操作").performClick()
        compose.waitForText(title)
        compose.onNodeWithText(title).performClick()
        compose.waitForIdle()
    }

    @Test fun filtersAndExportsToCsvAndToPhoneContactsSkippingConflicts() {
        // This phone contact matches Bob's number only once the spaces are ignored. It is what the
        // switch hides and what the conflict dialog reports.
        addPhoneContact(context, "Bob", "138 0000 0002")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openExport()
            // onNode needs exactly one match, so this is the screen's only switch. Turning it on
            // must hide Bob, whose number is already in the phone book, and turning it off must
            // bring him back.
            val existingSwitch = compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))
            existingSwitch.performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Bob").fetchSemanticsNodes().isEmpty() }
            existingSwitch.performClick()
            compose.waitForText("Bob")
            // The checkbox next to 全选 selects every listed row, and all three are counted.
            compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox) and hasAnySibling(hasText("全选"))).performClick()
            compose.onNodeWithText("已选 3条").assertExists()

            action("导出CSV")
            val out = File(context.cacheDir, "out.csv")
            answerPicker(scenario, out)
            compose.waitFor { ShadowToast.getTextOfLatestToast() == "导出成功" }
            // The file is decoded as GBK. trim drops the trailing line break before the text is
            // split into lines.
            val lines = out.readBytes().toString(Charset.forName("GBK")).trim().lines()
            assertEquals("姓名,电话,邮箱,公司,职位,地址,生日,备注", lines[0])
            // Every field is quoted, empty ones as "", in the header's eight-column order.
            assertEquals("\"Alice\",\"13800000001\",\"\",\"ACME\",\"\",\"\",\"\",\"\"", lines.single { it.contains("Alice") })

            action("导出到通讯录")
            compose.waitForText("联系人冲突")
            compose.onNodeWithText("- Bob (13800000002)").assertExists()
            // The phone's own Bob entry is kept, and the two other contacts are added. That gives
            // three numbers, compared as digits only because the kept entry still has spaces.
            compose.onNodeWithText("确定").performClick() // 全部跳过 is the default
            compose.waitFor { phoneNumbers(context).size == 3 }
            assertEquals(listOf("13800000001", "13800000002", "13800000003"), phoneNumbers(context).map { it.filter(Char::isDigit) }.sorted())
        }
    }

    /**
     * Lists the phone book as "name number" strings, sorted by number in the query itself. The !!
     * throws if the resolver returns no cursor.
     */
    private fun phoneBook() = context.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, Phone.NUMBER)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) + " " + c.getString(1) else null }.toList() }

    @Test fun exportsToPhoneContactsAskingForEachConflictOrOverwritingAll() {
        // Two phone contacts under other names hold the numbers of the second and third app
        // contacts, so both of them conflict.
        addPhoneContact(context, "Bobby", "13800000002")
        addPhoneContact(context, "Caz", "13800000003")
        ActivityScenario.launch(MainActivity::class.java).use {
            openExport()
            compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox) and hasAnySibling(hasText("全选"))).performClick()
            // mode is the index of the radio button in the conflict dialog, in the order given on
            // this line.
            fun export(mode: Int) { // the dialog's radio buttons: 全部跳过, 全部覆盖, 逐个确认
                action("导出到通讯录")
                compose.waitForText("联系人冲突")
                compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[mode].performClick()
                compose.onNodeWithText("确定").performClick()
            }
            // Ask-each mode: Bob is overwritten and Carol skipped. That makes 2 successes (Alice
            // and Bob) and 1 skip; Bobby is replaced by Bob and Caz stays.
            export(2)
            compose.waitForText("Bob (13800000002) 已存在，是否覆盖？")
            compose.onNodeWithText("覆盖").performClick()
            compose.waitForText("Carol (13800000003) 已存在，是否覆盖？")
            compose.onNodeWithText("跳过").performClick()
            compose.waitFor { ShadowToast.showedToast("导出完成！成功: 2, 跳过: 1") }
            assertEquals(listOf("Alice 13800000001", "Bob 13800000002", "Caz 13800000003"), phoneBook())

            // Overwrite-all mode: all three now conflict and all are written, so Caz is replaced
            // by Carol.
            export(1)
            compose.waitFor { ShadowToast.showedToast("导出完成！成功: 3, 跳过: 0") }
            assertEquals(listOf("Alice 13800000001", "Bob 13800000002", "Carol 13800000003"), phoneBook())
        }
    }

    @Test fun aContactWithSeveralNumbersConflictsOnAnyOfThemAndIsExportedWithEach() {
        // One phone field holds two numbers separated by "; ".
        runBlocking { ServiceLocator.getContactRepository(context).insertContact(Contact(name = "Dave", phone = "13900000004; 13900000005")) }
        // Only the second number matches a phone contact, which is still enough to raise a
        // conflict.
        addPhoneContact(context, "Dee", "139 0000 0005")
        ActivityScenario.launch(MainActivity::class.java).use {
            openExport()
            compose.waitForText("Dave")
            compose.onNodeWithText("Dave").performClick()
            action("导出到通讯录")
            compose.waitForText("联系人冲突")
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].performClick() // 全部覆盖
            compose.onNodeWithText("确定").performClick()
            compose.waitFor { ShadowToast.showedToast("导出完成！成功: 1, 跳过: 0") }
            // Overwriting removes Dee, and the contact is written with one phone row per number,
            // so the same name appears twice.
            assertEquals(listOf("Dave 13900000004", "Dave 13900000005"), phoneBook())
        }
    }

    @Test fun movesAndDeletesTheSelection() {
        // The id returned by insertCategory is turned into an Int here and back into a Long when
        // compared with categoryId.
        val customers = runBlocking { ServiceLocator.getCategoryRepository(context).insertCategory(Category(name = "客户")).toInt() }
        ActivityScenario.launch(MainActivity::class.java).use {
            openExport()
            compose.onNodeWithText("Alice").performClick()
            action("移到分组")
            compose.onNodeWithText("客户").performClick()
            compose.onNodeWithText("确定").performClick()
            compose.waitFor { storedContacts(context).single { it.name == "Alice" }.categoryId == customers.toLong() }
            // A completed move clears the selection.
            compose.waitForText("已选 0条")

            compose.onNodeWithText("Bob").performClick()
            action("删除联系人")
            // This click confirms the deletion in the dialog that the menu entry opens.
            compose.onNodeWithText("删除").performClick()
            compose.waitFor { storedContacts(context).none { it.name == "Bob" } }
            // Waits for the store, then separately for the list to drop the row, because the two
            // update on their own schedules.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Bob").fetchSemanticsNodes().isEmpty() }
            assertEquals(listOf("Alice", "Carol"), storedContacts(context).map { it.name }.sorted())
        }
    }
}
