package com.ralrevo.plus

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A picture from the gallery with no text on it: the review says nothing was recognised and fills nothing. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class ScanGalleryTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun blankPictureRecognisesNothing() {
        TestHost.assumeStoreLoads()
        ScanSteps.scan(compose) {
            pickCard()
            compose.onNodeWithText("未能识别到有效信息，请重试").assertExists()
            compose.onNodeWithText("姓名:", substring = true).assertDoesNotExist()
        }
    }
}
