/*
 * Tests the licence card in Settings. Setup points the system property activation.base.url at the
 * test's licence server and opens Settings; teardown clears the property and closes the server.
 * activateWith goes through the activation dialog and waits for the failure text. The cases check
 * the trial card, the refusal message with a copyable device id, and the refusal of an empty code.
 */
package com.ralrevo.plus

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralrevo.plus.stubs.LicenceServerStandIn
import com.ralrevo.plus.utils.ActivationStorage
import com.ralrevo.plus.utils.DeviceFingerprint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Licence state on the about card, and activation against the licence server (a stand-in that refuses). */
@RunWith(RobolectricTestRunner::class)
class LicenceActivationTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val server = LicenceServerStandIn()

    @Before fun pointAtServer() {
        TestHost.assumeStoreLoads()
        // Set before any activation attempt, so the app's request goes to this server.
        System.setProperty("activation.base.url", server.baseUrl)
        compose.openSettings()
    }

    @After fun stopServer() {
        // Cleared so that later tests in the same JVM don't use the closed server's address.
        System.clearProperty("activation.base.url")
        server.close()
    }

    private fun activateWith(code: String) {
        compose.tapSetting("激活")
        compose.onNodeWithText("同意").performClick()
        // An empty code skips typing, so the dialog's own empty check is what answers.
        if (code.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("确定").performClick()
        // Both refusal paths show 激活失败, so one wait serves every case.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("激活失败").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun cardShowsTrialDaysLeft() {
        compose.onNodeWithText("版本状态：试用版").assertExists()
        // A fresh store shows the full 7 days.
        compose.onNodeWithText("剩余使用时间：7 天").assertExists()
    }

    @Test fun refusalShowsMessageAndCopyableDeviceId() {
        activateWith("ABCD-1234")
        // Computed from the same activity, so it must equal the id the dialog shows.
        val deviceId = DeviceFingerprint.generate(compose.activity)
        compose.onNodeWithText("激活码无效或已被使用").assertExists()
        compose.onNodeWithText("设备ID: $deviceId").assertExists()
        compose.onNodeWithText("复制设备ID").performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(deviceId, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // A refused code leaves the app not activated.
        assertFalse(ActivationStorage.isActivated())
    }

    @Test fun emptyCodeIsRefused() {
        activateWith("")
        compose.onNodeWithText("激活码不能为空").assertExists()
        compose.onNodeWithText("版本状态：试用版").assertExists()
    }
}
