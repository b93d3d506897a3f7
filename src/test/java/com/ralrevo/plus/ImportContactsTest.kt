/*
 * Checks importing the device's contacts from the add-contact screen. Setup registers a contacts
 * provider and grants READ_CONTACTS. The test then writes three phone contacts through the
 * resolver and stores Carol already linked by systemContactId. Driving the picker, it checks the
 * already-imported marker, select-all and invert, the target category choice and the success
 * message. Finally it checks that the two new contacts were stored with their phones exactly as
 * written and in the chosen category.
 */
package com.ralrevo.plus

import android.Manifest
import android.app.Application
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
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Importing the phone's contacts into a category, from the add-contact screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ImportContactsTest {
    /**
     * An empty rule, since the activity is launched inside the test after seeding.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() {
        TestHost.assumeStoreLoads()
        ContactsProviderStandIn.register()
        // Granted before launch so the screen can read the contacts without a permission prompt.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    @Test fun importsChosenPhoneContactsIntoCategoryAndShowsImportedOnes() {
        addPhoneContact(context, "Alice", "138 0000 0001")
        addPhoneContact(context, "Bob", "13800000002")
        val carol = addPhoneContact(context, "Carol", "13800000003")
        val customers = runBlocking { ServiceLocator.getCategoryRepository(context).insertCategory(Category(name = "客户")).toInt() }
        // Carol is linked to her phone contact's id, which is what marks her row as already
        // imported.
        runBlocking { ServiceLocator.getContactRepository(context).insertContact(Contact(name = "Carol", systemContactId = carol.toString())) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("添加联系人").performClick()
            compose.waitForText("添加联系人")
            // Index 2 is the third clickable in the add-contact top bar, counted from the left.
            compose.tapTopBarIcon("添加联系人", 2)
            compose.waitForText("Bob")
            // Before the import only Carol is marked.
            assertEquals(1, compose.onAllNodesWithText("(已导入)").fetchSemanticsNodes().size)
            compose.onNodeWithText("全选").performClick()
            compose.onNodeWithText("反选").performClick()
            // After select-all and then invert, nothing is selected and no import button count
            // text remains.
            assertEquals(0, compose.onAllNodesWithText("导入(", substring = true, useUnmergedTree = true).fetchSemanticsNodes().size)
            compose.onNodeWithText("全选").performClick()
            compose.onNodeWithText("导入到：未分组").performClick()
            compose.onNodeWithText("客户").performClick()
            // The count is 2 because select-all left Carol out.
            compose.onNodeWithText("导入(2)", useUnmergedTree = true).performClick() // the button clears its text's semantics
            compose.waitForText("成功导入 2 个联系人")
            // The result closes by itself; the rows just imported can't be imported again.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("成功导入 2 个联系人").fetchSemanticsNodes().isEmpty() }
            // Three is Carol plus the two contacts just imported.
            assertEquals(3, compose.onAllNodesWithText("(已导入)").fetchSemanticsNodes().size)
            val imported = storedContacts(context).filter { it.name != "Carol" }
            // Phones are kept as entered, spaces included; sorting by name makes the check
            // independent of store order.
            assertEquals(listOf("Alice" to "138 0000 0001", "Bob" to "13800000002"), imported.map { it.name to it.phone }.sortedBy { it.first })
            // Both imported contacts went into 客户 rather than 未分组.
            assertEquals(setOf(customers.toLong()), imported.map { it.categoryId }.toSet())
        }
    }
}
