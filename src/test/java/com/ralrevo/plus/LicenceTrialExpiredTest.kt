package com.ralrevo.plus

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.ralrevo.plus.utils.ActivationManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * Eight days after the first launch (the host's clock moved on, the app's code reads it through
 * System.currentTimeMillis) the trial is over: the lock dialog at start, Settings shows it, and the
 * read-only gates hold.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.ralrevo.plus.utils"])
class LicenceTrialExpiredTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun trialOverLocksToReadOnly() {
        TestHost.assumeStoreLoads()
        ShadowSystemClock.advanceBy(Duration.ofDays(8))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("试用期已结束").assertExists()
            assertEquals(ActivationManager.LOCK_TRIAL_EXPIRED, ActivationManager.getLockReason())
            compose.onNodeWithText("去激活").performClick()
            compose.waitForIdle()
            compose.onNodeWithText("试用期已结束，请输入激活码激活").performScrollTo()
            // Read-only gate on this page: the automatic-backup switch is off and disabled.
            compose.onNodeWithText("启用自动备份").performScrollTo()
            compose.onNode(isToggleable() and isNotEnabled()).assertIsOff()
        }
    }
}
