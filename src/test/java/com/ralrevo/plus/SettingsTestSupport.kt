package com.ralrevo.plus

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.robolectric.Shadows.shadowOf

/** Opens the Settings tab from the bottom bar, as a user would. */
fun ComposeTestRule.openSettings() {
    onNodeWithText("设置").performClick()
    waitForIdle()
}

/** Scrolls the settings page to the text and taps it. */
fun ComposeTestRule.tapSetting(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
    waitForIdle()
}

/**
 * The system's permission dialog answers the activity's oldest open request: the user allows all it asks.
 * Returns the permissions asked for.
 */
fun Activity.allowAskedPermissions(): List<String> {
    val ask = generateSequence { shadowOf(this).nextStartedActivityForResult }
        .first { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }.intent
    val names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    shadowOf(application).grantPermissions(*names)
    shadowOf(this).receiveResult(
        ask, Activity.RESULT_OK,
        Intent(ask).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size))
    )
    return names.toList()
}
