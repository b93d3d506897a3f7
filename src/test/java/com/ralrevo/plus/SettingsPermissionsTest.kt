/*
 * Opens the permissions page and checks the contacts permission is listed. It presses one-click
 * grant and answers the permission request that follows by allowing everything asked. The request
 * must include READ_CONTACTS. Afterwards the grant button is gone and at least one row shows the
 * granted state.
 */
package com.ralrevo.plus

import android.Manifest
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The permissions page lists the app's permissions with their state and grants them. */
@RunWith(RobolectricTestRunner::class)
class SettingsPermissionsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun store() = TestHost.assumeStoreLoads()

    @Test fun listsStateAndGrants() {
        compose.activity.allowAskedPermissions() // the notification permission asked at start
        compose.openSettings()
        compose.tapSetting("权限管理")
        compose.onNodeWithText("通讯录").assertExists()
        // This starts a permission request, which allowAskedPermissions below answers as the
        // system dialog would.
        compose.onNodeWithText("一键授权").performClick()
        assertTrue(Manifest.permission.READ_CONTACTS in compose.activity.allowAskedPermissions())
        compose.waitForIdle()
        // With every listed permission held, the one-click button is no longer shown.
        compose.onAllNodesWithText("一键授权").assertCountEquals(0)
        compose.onNodeWithText("通讯录").assertExists()
        assertTrue(compose.onAllNodesWithText("已授权").fetchSemanticsNodes().isNotEmpty())
    }
}
