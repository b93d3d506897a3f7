/*
 * Launches MainActivity with contacts seeded through ServiceLocator's repository before the
 * launch, so the first composition already reads them. One test checks the plain start on the
 * contact list and its bottom bar. The other checks that an intent carrying the
 * birthday-notification extras opens that contact instead of the list.
 */
package com.ralrevo.plus

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsOnTheContactListWithTheBottomBar() {
        TestHost.assumeStoreLoads()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // runBlocking makes the insert finish before the activity starts.
        runBlocking { ServiceLocator.getContactRepository(context).insertContact(Contact(name = "张三", phone = "13800000001")) }

        ActivityScenario.launch(MainActivity::class.java).use {
            // waitUntil polls for up to 10 s and fails the test if the seeded name never appears.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("张三").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("13800000001").assertExists()
            // The list header counts the one seeded contact.
            compose.onNodeWithText("共 1 人").assertExists()
            // The bottom bar: the contacts tab (beside the title) and the other tabs.
            compose.onAllNodesWithText("通讯录").assertCountEquals(2)
            listOf("通话", "笔记", "设置").forEach { compose.onNodeWithText(it).assertExists() }
        }
    }

    @Test fun aTappedBirthdayNotificationOpensItsContact() {
        TestHost.assumeStoreLoads()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The id from insertContact is passed as an Int extra at the next step, which is the form
        // the activity reads here.
        val id = runBlocking { ServiceLocator.getContactRepository(context).insertContact(Contact(name = "王五", company = "远航公司")) }
        val tap = Intent(context, MainActivity::class.java)
            .putExtra("fromBirthdayNotification", true)
            .putExtra("openContactId", id.toInt())

        ActivityScenario.launch<MainActivity>(tap).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("远航公司").fetchSemanticsNodes().isNotEmpty() }
            // 事项 appears on the contact's own page. The missing 共 1 人 header, checked next, shows
            // the list was not shown.
            compose.onNodeWithText("事项").assertExists()
            compose.onNodeWithText("共 1 人").assertDoesNotExist()
        }
    }
}
