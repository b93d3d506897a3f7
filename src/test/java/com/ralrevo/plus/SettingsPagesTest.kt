/*
 * Walks four settings entries in turn. Each round opens the Settings tab, taps the entry and
 * checks that the expected page title is displayed. It then goes back through the activity's back
 * dispatcher before the next round.
 */
package com.ralrevo.plus

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings entries open their pages: groups, deduplicate, export, permissions. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun store() = TestHost.assumeStoreLoads()

    @Test fun entriesOpenTheirPages() {
        // Pairs of entry text and the text expected on its page; the deduplicate page is
        // recognised by "去重" alone.
        listOf("分组管理" to "分组管理", "联系人去重" to "去重", "导出联系人" to "导出联系人", "权限管理" to "权限管理").forEach { (entry, title) ->
            compose.openSettings()
            compose.tapSetting(entry)
            compose.onNodeWithText(title).assertIsDisplayed()
            compose.activity.onBackPressedDispatcher.onBackPressed()
            // Lets the back navigation settle before the next round looks for the tab.
            compose.waitForIdle()
        }
    }
}
