/*
 * Covers the three choices the duplicate dialog offers after a gallery scan. Each test first
 * inserts a contact through the repository and keeps the id that insertContact returns. It then
 * scans the same card and presses continue on the review. It waits for the dialog naming the
 * stored contact, which also shows which contact was matched. Results are read straight from the
 * ObjectBox box by that id, or by counting rows.
 */
package com.ralrevo.plus

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A scanned card whose number or name is already stored: update that contact, add the typed phones to it, or add anew. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class ScanDuplicateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use asks ObjectBoxDatabase.getInstance again rather than keeping a box
     * taken when the test object was built.
     */
    private val box get() = ObjectBoxDatabase.getInstance(context).boxFor(ContactObx::class.java)
    /**
     * Spread with *card into pickCard, which draws one line of the picture per entry.
     */
    private val card = arrayOf("王小明", "远航科技有限公司", "手机: 13800138000", "电话: 010-88886666", "wang@example.com")

    @Before fun store() = TestHost.assumeStoreLoads()

    /**
     * Wrapped in runBlocking to finish the insert before the screen starts; the value returned is
     * used below as the ObjectBox id.
     */
    private fun add(contact: Contact) = runBlocking { ServiceLocator.getContactRepository(context).insertContact(contact) }

    private fun ScanSteps.continueToDuplicate(existing: String) {
        compose.onNodeWithText("继续").performClick()
        waitFor("已存在联系人: $existing")
    }

    @Test fun updatesTheContactWithTheSameNumber() {
        // Shares only the card's mobile number, with a different name and company, so the match
        // must come from the number.
        val id = add(Contact(name = "王小明旧", phone = "13800138000", company = "旧公司"))
        ScanSteps.scan(compose) {
            pickCard(*card)
            continueToDuplicate("王小明旧")
            compose.onNodeWithText("更新联系人").performClick()
            until { box.get(id).name == "王小明" }
        }
        with(box.get(id)) {
            // The number already stored keeps its empty label, which gives "; 电话", and the card's
            // second number is appended with its own label.
            assertEquals("13800138000; 01088886666" to "; 电话", phone to phoneLabels)
            // The card's company and email replace the stored ones.
            assertEquals("远航科技有限公司" to "wang@example.com", company to email)
        }
    }

    @Test fun addsTheTypedPhoneToTheContactWithTheSameName() {
        // Same name as the card but another number, so the match comes from the name.
        val id = add(Contact(name = "王小明", phone = "13900000000"))
        ScanSteps.scan(compose) {
            // onForm types a number into the form's phone field before the menu opens, so the scan
            // starts with that number on the form.
            pickCard(*card) { compose.onNode(hasSetTextAction() and hasText("电话")).performTextInput("13711112222") }
            continueToDuplicate("王小明")
            compose.onNodeWithText("添加号码").performClick()
            // Only the typed 13711112222 is appended to the stored 13900000000; the card's numbers
            // are not added.
            until { box.get(id).phone == "13900000000; 13711112222" }
            // After adding, the review dialog is closed and the add form with its phone field is
            // still on screen.
            compose.onAllNodesWithText("识别结果").assertCountEquals(0)
            compose.onNode(hasSetTextAction() and hasText("电话")).assertExists()
        }
    }

    @Test fun addsANewContactAnyway() {
        // This contact matches the card by both name and mobile number.
        add(Contact(name = "王小明", phone = "13800138000"))
        ScanSteps.scan(compose) {
            pickCard(*card)
            continueToDuplicate("王小明")
            compose.onNodeWithText("继续添加").performClick()
            // Waits until the form shows the card's company, which means it was filled from the
            // scan.
            compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText("远航科技有限公司")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("保存").performClick()
            // The new contact is the only row holding both card numbers, so a count of one shows
            // it was saved once.
            until { box.all.count { it.phone == "13800138000; 01088886666" } == 1 }
        }
        // Two rows with the same name: the stored contact is left as it was and the new one is
        // added next to it.
        assertEquals(2, box.all.count { it.name == "王小明" })
    }
}
