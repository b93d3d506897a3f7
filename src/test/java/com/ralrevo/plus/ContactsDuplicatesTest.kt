/*
 * Checks the duplicates section of a contact's detail page, which lists other contacts that share
 * a phone number. Four contacts are inserted: 孙七 and two others share 13600000000, while 无关 shares
 * nothing, so 孙七's page reports 2. The test then views, deletes and merges entries, checking each
 * step against the ObjectBox rows and the count shown in the header.
 */
package com.ralrevo.plus

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.ContactObx
import com.ralrevo.plus.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Contacts sharing a number show on each other's detail page, where one can be opened, deleted or merged in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ContactsDuplicatesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun add(contact: Contact) = runBlocking { ServiceLocator.getContactRepository(context).insertContact(contact).toInt() }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun opensDeletesAndMergesDuplicates() {
        TestHost.assumeStoreLoads()
        val main = add(Contact(name = "孙七", phone = "13600000000", email = "sun@example.com"))
        // The label list "; 旧号" gives the first number an empty label and the second one 旧号.
        val old = add(Contact(name = "孙七旧号", phone = "13600000000; 13500000000", phoneLabels = "; 旧号", company = "旧公司"))
        val other = add(Contact(name = "孙老七", phone = "13600000000"))
        add(Contact(name = "无关", phone = "13100000000"))
        val box = ObjectBoxDatabase.getInstance(context).boxFor(ContactObx::class.java)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("孙七")
            compose.onNodeWithText("孙七").performClick()
            waitFor("发现 2 个可能重复的联系人")

            // The first "查看" opens a duplicate; 13500000000 exists only on 孙七旧号, so seeing it
            // shows which entry is listed first.
            compose.onAllNodesWithText("查看")[0].performClick()
            waitFor("13500000000")
            compose.onNodeWithContentDescription("返回").performClick()
            waitFor("发现 2 个可能重复的联系人")

            // The second "删除" button is expected to belong to 孙老七, which the wait on other's row
            // confirms.
            compose.onAllNodesWithText("删除")[1].performClick()
            compose.waitUntil(10_000) { box.get(other.toLong()) == null }
            // Once the row is gone, the header count drops from 2 to 1.
            waitFor("发现 1 个可能重复的联系人")

            compose.onNodeWithText("合并").performClick()
            compose.onNodeWithText("合并联系人").assertExists()
            // The first "合并" is the row's button and the second is the confirm button in the
            // "合并联系人" dialog.
            compose.onAllNodesWithText("合并")[1].performClick()
            compose.waitUntil(10_000) { box.get(old.toLong()) == null }
            with(box.get(main.toLong())) {
                // Worked: the shared 13600000000 is kept once and old's 13500000000 is appended;
                // main keeps its own email, and its empty company is filled from old.
                assertEquals("13600000000; 13500000000", phone)
                assertEquals(listOf("sun@example.com", "旧公司"), listOf(email, company))
            }
            // With no duplicates left, the header line containing "发现" disappears entirely.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("发现", substring = true).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("旧公司").assertExists()
        }
    }
}
