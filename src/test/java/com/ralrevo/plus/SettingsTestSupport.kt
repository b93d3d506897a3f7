package com.ralrevo.plus

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo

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
