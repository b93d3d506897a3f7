/*
 * Picks the largest font size in settings and checks both the stored preference and the fontScale
 * of the activity the scenario holds afterwards. Reading through the scenario checks the rebuilt
 * activity rather than only the saved value.
 */
package com.ralrevo.plus

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.ralrevo.plus.utils.FontScalePrefs
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The global font size is saved and applied to the activity rebuilt after the choice. */
@RunWith(RobolectricTestRunner::class)
class SettingsFontScaleTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun store() = TestHost.assumeStoreLoads()

    @Test fun chosenSizeIsSavedAndApplied() {
        compose.openSettings()
        compose.tapSetting("特大")
        // "特大" is stored as 1.2.
        assertEquals(1.2f, FontScalePrefs.getScale(compose.activity), 0.001f)
        // onActivity runs on whatever activity the scenario holds now, so this checks the activity
        // rebuilt with the new scale.
        compose.activityRule.scenario.onActivity { activity ->
            assertEquals(1.2f, activity.resources.configuration.fontScale, 0.001f)
        }
    }
}
