/*
 * Stores four contacts that share two phone numbers, opens the deduplicate screen from Settings
 * and works through both duplicate groups. The first group is merged. The stored main contact must
 * keep its own name and take the email and remark that only the other row had, and the group count
 * drops from 2 to 1. In the remaining group the main contact is changed, then the other row is
 * deleted. After that no duplicates are left and the store holds exactly two contacts.
 */
package com.ralrevo.plus

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Deduplicate (from Settings): groups by phone, merge into the main contact, change the main one, delete. */
@RunWith(RobolectricTestRunner::class)
class DeduplicateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before fun store() = TestHost.assumeStoreLoads()

    @Test fun mergesSwapsMainAndDeletes() {
        runBlocking {
            val repo = ServiceLocator.getContactRepository(context)
            repo.insertContact(Contact(name = "Ann", phone = "13800000001"))
            // Only this row has an email and remark, so after the merge they show that the main
            // contact's empty fields were filled from the merged row.
            repo.insertContact(Contact(name = "Ann2", phone = "13800000001", email = "ann@example.com", remark = "老客户"))
            repo.insertContact(Contact(name = "Ben", phone = "13900000002"))
            repo.insertContact(Contact(name = "Ben2", phone = "13900000002"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.openSettings()
            compose.tapSetting("联系人去重")
            compose.waitForText("共 2 组")
            // Index 0 is the first group's merge button. The dialog's own 合并 button is then
            // matched through its dialog ancestor, because the same text appears more than once on
            // screen.
            compose.onAllNodesWithText("合并")[0].performClick()
            compose.onNodeWithText("将「Ann2」合并到「Ann」？").assertExists()
            compose.onNode(hasText("合并") and hasAnyAncestor(isDialog())).performClick()
            compose.waitForText("共 1 组")
            // single fails if both rows survived the merge, since both names start with Ann.
            val ann = storedContacts(context).single { it.name.startsWith("Ann") }
            assertEquals(listOf("Ann", "ann@example.com", "老客户"), listOf(ann.name, ann.email, ann.remark))

            compose.onNodeWithText("设为主联系人").performClick()
            compose.tapIconRightOf("设为主联系人") // delete the row's contact, now Ben
            compose.onNodeWithText("确定要删除联系人「Ben」吗？").assertExists()
            compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
            compose.waitForText("暂无重复联系人")
            // Only the row deleted in the second group is gone, and the merged contact from the
            // first group is still there.
            assertEquals(listOf("Ann", "Ben2"), storedContacts(context).map { it.name }.sorted())
        }
    }
}
