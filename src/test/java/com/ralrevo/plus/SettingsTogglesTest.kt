/*
 * Each test starts on the Settings tab and taps one or more entries. It then reads the matching
 * preference object to check what was written, and checks that the screen shows the new value.
 * Sliders are driven by a semantics action or a swipe, and the stored values are checked after
 * each change. The caller overlay test grants the phone permissions first, so only the overlay
 * permission is missing. It then grants that permission and pauses and resumes the activity so the
 * screen reads the new state.
 */
package com.ralrevo.plus

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.ralrevo.plus.utils.FollowUpDisplayPrefs
import com.ralrevo.plus.utils.NotebookPrefs
import com.ralrevo.plus.utils.OverlayUtils
import com.ralrevo.plus.utils.ReminderPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The settings toggles write their preferences and the app reads them back. */
@RunWith(RobolectricTestRunner::class)
class SettingsTogglesTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each test expects the store present and the settings page open.
     */
    @Before fun openSettings() {
        TestHost.assumeStoreLoads()
        compose.openSettings()
    }

    @Test fun notebookTabHidesFromBottomBar() {
        // One tap on this switch leaves the notebook preference false.
        compose.tapSetting("显示笔记标签页")
        assertFalse(NotebookPrefs.isNotebookEnabled(compose.activity))
        // No node anywhere shows "笔记", so the tab has left the bottom bar.
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("笔记")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun latestFollowUpInList() {
        compose.tapSetting("联系人列表显示最新跟进")
        assertTrue(FollowUpDisplayPrefs.isShowLatestFollowUpEnabled(compose.activity))
    }

    @Test fun defaultReminderTimes() {
        // The entry's label shows the current default; tapping it opens a time picker whose hour
        // dial is reached by its "10 hours" description.
        compose.tapSetting("跟进提醒默认时间：09:00")
        compose.onNodeWithContentDescription("10 hours").performClick()
        compose.onNodeWithText("确定").performClick()
        compose.waitForIdle()
        assertEquals("10:00", ReminderPrefs.getFollowUpDefaultTime(compose.activity))
        // performScrollTo fails when no node matches, so this checks that the label now reads
        // 10:00.
        compose.onNodeWithText("跟进提醒默认时间：10:00").performScrollTo()
        compose.onNodeWithTag("birthdayAdvanceDays").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(45f) }
        compose.onNodeWithText("生日提前提醒：提前30天").performScrollTo()
        assertEquals(30, ReminderPrefs.getBirthdayAdvanceDays(compose.activity))
    }

    @Test fun overlayFieldsAndTransparency() {
        compose.tapSetting("显示公司")
        compose.tapSetting("去电时也显示")
        assertTrue(OverlayUtils.isShowCompanyEnabled(compose.activity))
        assertTrue(OverlayUtils.isShowOutgoingEnabled(compose.activity))
        // A left swipe drags the transparency slider toward its low end; the result is expected
        // near 0.3, within 0.05.
        compose.onNodeWithTag("overlayAlpha").performScrollTo().performTouchInput { swipeLeft() }
        compose.waitForIdle()
        assertEquals(0.3f, OverlayUtils.getOverlayAlpha(compose.activity), 0.05f)
        compose.onNodeWithText("悬浮窗透明度：30%").performScrollTo()
    }

    @Test fun callerOverlayAsksForOverlayPermissionThenTurnsOn() {
        // With these held, enabling the caller display only lacks the overlay permission.
        shadowOf(compose.activity.application).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS
        )
        compose.tapSetting("启用来电显示")
        // Phone permissions held, overlay permission missing: the dialog sends the user to system settings.
        compose.onNodeWithText("去设置").performClick()
        // "去设置" must send the user to the system page for the overlay permission.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(compose.activity.application).nextStartedActivity.action)
        // The permission is granted while the app is away; pausing and resuming below lets the
        // screen check it again and turn the feature on.
        ShadowSettings.setCanDrawOverlays(true)
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertTrue(OverlayUtils.isOverlayEnabled(compose.activity))
        compose.onNodeWithText("启用来电显示").performScrollTo().assertIsOn()
        // A second tap turns the feature off again.
        compose.tapSetting("启用来电显示")
        assertFalse(OverlayUtils.isOverlayEnabled(compose.activity))
        compose.onNodeWithText("启用来电显示").assertIsOff()
    }
}
