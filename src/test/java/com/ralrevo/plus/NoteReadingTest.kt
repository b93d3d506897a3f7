/*
 * Takes one seeded note through reading mode: follow-ups with their comments, reversing the
 * follow-up order, paged reading, and the reading settings. Each change is checked against the
 * shared preferences it writes. note_reading_prefs holds font size, background and font.
 * note_followup_prefs holds the follow-up direction and is read after the activity closes.
 */
package com.ralrevo.plus

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.ralrevo.plus.NoteTestSupport.shown
import com.ralrevo.plus.NoteTestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reading mode: follow-ups and comments, paging, saved and reset settings, flipped follow-up order. */
@RunWith(RobolectricTestRunner::class)
class NoteReadingTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun store() = NoteTestSupport.startHost()

    @Test fun readsPagesSavesSettingsAndFlipsFollowUps() {
        // The blank line splits the content into two paragraphs, which the paged view shows as
        // page 1/2 and page 2/2.
        val id = NoteTestSupport.note("阅读笔记", content = "第一段\n\n第二段")
        NoteTestSupport.followUp(id, "早的跟进", at = 1_000)
        NoteTestSupport.comment(NoteTestSupport.followUp(id, "晚的跟进", at = 2_000), "跟进的批注")
        val prefs = NoteTestSupport.context.getSharedPreferences("note_reading_prefs", Context.MODE_PRIVATE)
        ActivityScenario.launch(MainActivity::class.java).use {
            NoteTestSupport.openNote(compose, "阅读笔记")
            compose.onNodeWithText("阅").performClick()
            // Comments are shown with a leading "· ", so once this text appears the follow-ups and
            // their comments have loaded.
            waitFor(compose, "· 跟进的批注")
            // The default order is newest first: the follow-up at 2_000 is above the one at 1_000.
            assertEquals(listOf("晚的跟进", "早的跟进"), shown(compose, "早的跟进", "晚的跟进"))
            compose.onNodeWithText("倒序").performClick()
            compose.waitUntil(10_000) { shown(compose, "早的跟进", "晚的跟进") == listOf("早的跟进", "晚的跟进") }

            compose.onNodeWithText("左右").performClick()
            waitFor(compose, "1/2")
            compose.onNodeWithText("第一段").assertExists()
            compose.onNodeWithText("下一页").performClick()
            waitFor(compose, "第二段")

            compose.onNodeWithContentDescription("阅读设置").performClick()
            compose.onNodeWithText("A+").performClick()
            compose.onNodeWithText("米黄").performScrollTo().performClick()
            compose.onNodeWithText("宋体").performScrollTo().performClick()
            compose.waitForIdle()
            // After a reset the size shows as 18sp, and one A+ tap stores 20f, so each step adds
            // 2.
            assertEquals(20f, prefs.getFloat("font_size", 0f))
            assertEquals("宋体", prefs.getString("font_family", null))
            compose.onNodeWithText("重置").performScrollTo().performClick()
            compose.waitForIdle()
            // Reset removes the three keys instead of writing default values.
            assertFalse(prefs.contains("font_size") || prefs.contains("background_color") || prefs.contains("font_family"))
            compose.onNodeWithText("18sp").assertExists()
        }
        val followUpPrefs = NoteTestSupport.context.getSharedPreferences("note_followup_prefs", Context.MODE_PRIVATE)
        // The default passed in is true, so reading false shows the reversal to ascending was
        // actually written.
        assertFalse(followUpPrefs.getBoolean("followup_sort_descending", true))
    }
}
