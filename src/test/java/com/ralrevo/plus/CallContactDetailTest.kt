/*
 * Seeds one saved contact whose phone field holds two numbers, plus three call-log rows, then
 * opens the app, taps the contact and its 通话记录 entry. It checks that the rows for both of the
 * contact's numbers are listed and the third number's row is not. The test passes only if each
 * number in that field counts as the contact's, spaces and all.
 */
package com.ralrevo.plus

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.CallLog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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

/** A contact's detail page lists the calls of that contact's numbers only. */
@RunWith(RobolectricTestRunner::class)
class CallContactDetailTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls the semantics tree for up to 10 seconds until at least one node shows the text. It is
     * used before each tap, because the names and rows are not assumed to be on screen yet.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun detailShowsTheContactsCalls() {
        TestHost.assumeStoreLoads()
        CallLogProviderStandIn.register()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // The phone string holds a number broken by spaces and a second number after a semicolon.
        // Both 13900001111 and 13900002222 are expected to match this contact.
        runBlocking { ServiceLocator.getContactRepository(app).insertContact(Contact(name = "李四", phone = "139 0000 1111;13900002222")) }
        // Each row is dated i minutes before now (0, 1 and 2 minutes back). 10086 is a missed call
        // from a number the contact does not hold, and it is the row that must stay out.
        listOf("13900001111" to CallLog.Calls.INCOMING_TYPE, "13900002222" to CallLog.Calls.OUTGOING_TYPE, "10086" to CallLog.Calls.MISSED_TYPE)
            .forEachIndexed { i, (number, type) ->
                app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                    put(CallLog.Calls.NUMBER, number)
                    put(CallLog.Calls.TYPE, type)
                    put(CallLog.Calls.DATE, System.currentTimeMillis() - i * 60_000L)
                })
            }
        // use closes the scenario when the block ends, so the activity does not outlive this test.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("李四")
            compose.onNodeWithText("李四").performClick()
            waitFor("通话记录")
            compose.onNodeWithText("通话记录").performClick()
            // Waiting on the first row also means the list has loaded. The check that the 10086
            // row is absent therefore comes after it, where absence cannot just mean the list is
            // still loading.
            waitFor("来电 · 13900001111")
            compose.onNodeWithText("去电 · 13900002222").assertExists()
            compose.onNodeWithText("未接来电 · 10086").assertDoesNotExist()
        }
    }
}
