/*
 * Drives the Calls tab through MainActivity under Robolectric. Each test seeds call-log rows
 * through the activity's content resolver, and sometimes a saved contact. It grants permissions on
 * the shadow application, opens the tab with 通话, then checks the list order and labels, the
 * permission prompt, a started intent or the add/view-contact flow. setUp runs before every test,
 * so CallLogProviderStandIn.register() always precedes addCall. Started activities are read back
 * through the shadow activity's nextStartedActivity, which is how the tests tell ACTION_CALL from
 * ACTION_DIAL.
 */
package com.ralrevo.plus

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.provider.CallLog
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.di.ServiceLocator
import com.ralrevo.plus.stubs.CallLogProviderStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Calls tab, reached from the start screen: the device's call log, call back, add or open a contact, dial pad. */
@RunWith(RobolectricTestRunner::class)
class CallHistoryTest {
    /**
     * The rule launches MainActivity before each test, so compose.activity is ready inside every
     * helper.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Taken once per test instance. Every call date is an offset from this value, so relative
     * order does not depend on when the test runs.
     */
    private val now = System.currentTimeMillis()

    @Before fun setUp() {
        TestHost.assumeStoreLoads()
        CallLogProviderStandIn.register()
    }

    /**
     * Grants on the shadow application, so the app's permission checks see these permissions as
     * held. It must come before the tab is opened for the list to load.
     */
    private fun grant(vararg permissions: String) = shadowOf(compose.activity.application).grantPermissions(*permissions)

    /**
     * CallLog.Calls.DURATION is in seconds and defaults to 0 here, for calls that were never
     * answered.
     */
    private fun addCall(number: String, type: Int, date: Long, duration: Long = 0) {
        compose.activity.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number)
            put(CallLog.Calls.TYPE, type)
            put(CallLog.Calls.DATE, date)
            put(CallLog.Calls.DURATION, duration)
        })
    }

    private fun saveContact(name: String, phone: String) =
        runBlocking { ServiceLocator.getContactRepository(compose.activity).insertContact(Contact(name = name, phone = phone)) }

    /**
     * Taps the 通话 tab, then waits up to 5 seconds for a given text to prove the tab has rendered.
     */
    private fun openCallsTab(waitFor: String) {
        compose.onNodeWithText("通话").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText(waitFor).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun callLogNewestFirstWithSavedContactsNamed() {
        grant(Manifest.permission.READ_CALL_LOG)
        saveContact("李四", "13900001111")
        // Offsets are whole hours back: 10086 at 1 h, 13700002222 at 2 h, the contact at 3 h and
        // 1111 at 4 h. Newest first therefore means 10086, then 13700002222, then 李四. The
        // 65-second duration is expected as 1分5秒.
        addCall("13900001111", CallLog.Calls.INCOMING_TYPE, now - 3 * 3600_000, 65)
        addCall("10086", CallLog.Calls.MISSED_TYPE, now - 3600_000)
        addCall("13700002222", CallLog.Calls.OUTGOING_TYPE, now - 2 * 3600_000, 30)
        // A number that only stands inside a saved one is not that contact's.
        addCall("1111", CallLog.Calls.MISSED_TYPE, now - 4 * 3600_000)
        openCallsTab("李四")
        compose.onNodeWithText("1111").assertExists()
        // Reads each row's top edge. If the rows are in the expected order, the tops are already
        // ascending and equal their sorted copy.
        val tops = listOf("10086", "13700002222", "李四").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        // The named row still shows the call type label and the raw number under the contact's
        // name.
        compose.onNodeWithText("来电 · 13900001111").assertExists()
        compose.onNodeWithText("1分5秒").assertExists()
    }

    @Test fun withoutPermissionTheScreenAsksForIt() {
        addCall("10086", CallLog.Calls.INCOMING_TYPE, now)
        // The host answers the request with the permission as it stands: not granted.
        openCallsTab("需要通话记录权限才能查看通话记录")
        // Exactly one permission, READ_CALL_LOG, is requested.
        assertEquals(listOf(Manifest.permission.READ_CALL_LOG), shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList())

        // Granting first and then tapping 授予权限 must load the list in the same activity, without a
        // restart.
        grant(Manifest.permission.READ_CALL_LOG)
        compose.onNodeWithText("授予权限").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("10086").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun tapCallsBack() {
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE)
        addCall("13700002222", CallLog.Calls.MISSED_TYPE, now)
        openCallsTab("13700002222")
        // With CALL_PHONE granted, tapping a row starts ACTION_CALL with a tel: URI of that row's
        // number.
        compose.onNodeWithText("13700002222").performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, intent.action)
        assertEquals("tel:13700002222", intent.dataString)
    }

    @Test fun longPressAddsNewNumberOrOpensKnownContact() {
        grant(Manifest.permission.READ_CALL_LOG)
        saveContact("李四", "13900001111")
        addCall("13900001111", CallLog.Calls.INCOMING_TYPE, now - 60_000)
        addCall("13700002222", CallLog.Calls.INCOMING_TYPE, now)
        openCallsTab("李四")

        // For a number no contact holds, the long-press menu offers 添加为联系人. It opens a form with
        // the number already placed in an editable field.
        compose.onNodeWithText("13700002222").performTouchInput { longClick() }
        compose.onNodeWithText("添加为联系人").performClick()
        compose.waitUntil(5000) { compose.onAllNodes(hasSetTextAction() and hasText("13700002222")).fetchSemanticsNodes().isNotEmpty() }

        // Back returns to the call list. For a known contact, the long-press menu offers 查看联系人,
        // which opens a page showing 基本信息.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitUntil(5000) { compose.onAllNodesWithText("李四").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("李四").performTouchInput { longClick() }
        compose.onNodeWithText("查看联系人").performClick()
        compose.waitUntil(5000) { compose.onAllNodesWithText("基本信息").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun dialPadFromFabDialsTheTypedNumber() {
        grant(Manifest.permission.READ_CALL_LOG)
        // Only READ_CALL_LOG is granted and no calls are seeded, so the tab shows its empty text.
        openCallsTab("暂无通话记录")
        // Matches on the Button role. performClick fails unless exactly one node on this empty tab
        // has that role.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        "10086".forEach { compose.onNodeWithText(it.toString()).performClick() }
        // With no CALL_PHONE grant, 拨打 has to fall back to ACTION_DIAL.
        compose.onNodeWithText("拨打").performClick()
        // Without CALL_PHONE the number goes to the system dialer.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:10086", intent.dataString)
    }
}
