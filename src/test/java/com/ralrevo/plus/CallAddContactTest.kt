package com.ralrevo.plus

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.CallLog
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.stubs.CallLogProviderStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The add-contact form takes a number from the recent calls, checking it against the saved contacts. */
@RunWith(RobolectricTestRunner::class)
class CallAddContactTest {
    /**
     * An empty rule is used because ActivityScenario launches the activity here.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // The top bar's buttons, left to right: back, then "from call log" (the phone icon).
    private fun openRecentCalls() {
        val buttons = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        // Buttons whose top is within 60 px of the root count as the top bar.
        val topBar = buttons.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.top < 60f }
        // withIndex keeps each button's position in the full list, so the second from the left is
        // clicked through the original node collection.
        buttons[topBar.sortedBy { it.value.boundsInRoot.left }[1].index].performClick()
        waitFor("13600001111")
    }

    @Test fun pickNumberFromRecentCallsWithDuplicateCheck() {
        TestHost.assumeStoreLoads()
        CallLogProviderStandIn.register()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        runBlocking { ServiceLocator.getContactRepository(app).insertContact(Contact(name = "王五", phone = "13600001111")) }
        // 13700002222 is the newest call and also the oldest, one minute before and after
        // 13600001111, so the picker must drop the repeat and list it first.
        listOf("13700002222", "13600001111", "13700002222").forEachIndexed { i, number ->
            app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, number)
                put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE)
                put(CallLog.Calls.DATE, System.currentTimeMillis() - i * 60_000L)
            })
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("王五")
            compose.onNodeWithContentDescription("添加联系人").performClick()
            waitFor("添加联系人")

            // Each number once, newest first.
            openRecentCalls()
            compose.onNodeWithText("13600001111").assertExists()
            compose.onNodeWithText("13700002222").performClick()
            // The number now sits in an editable field, the only kind of node that has a set-text
            // action.
            compose.onNode(hasSetTextAction() and hasText("13700002222")).assertExists()

            openRecentCalls()
            compose.onNodeWithText("13600001111").performClick()
            // 13600001111 belongs to 王五, so picking it raises the duplicate dialog naming that
            // contact.
            waitFor("发现重复联系人")
            compose.onNodeWithText("已存在联系人: 王五").assertExists()

            // Dismissed, the picked number goes and its field stays for the next pick.
            androidx.test.espresso.Espresso.pressBack()
            openRecentCalls()
            compose.onNodeWithText("13700002222").performClick()
            // After the dialog is dismissed, a fresh pick still fills the phone field.
            compose.onNode(hasSetTextAction() and hasText("13700002222")).assertExists()
        }
    }
}
