/*
 * Seeds three notes, one of them in a category and one with a commented follow-up, then drives the
 * Notes tab through two launches of MainActivity. The first launch checks the list order under
 * each sort and applies the category filter. The second checks that the filter came back from
 * shared preferences, clears it, and searches for the comment text. shown() orders titles by their
 * vertical position, so each assertion reads the list top to bottom.
 */
package com.ralrevo.plus

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.ralrevo.plus.NoteTestSupport.shown
import com.ralrevo.plus.NoteTestSupport.waitFor
import com.ralrevo.plus.NoteTestSupport.waitGone
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Notes tab: pinned first in the chosen order, the remembered category filter, and search. */
@RunWith(RobolectricTestRunner::class)
class NoteListTest {
    /**
     * The empty rule has no content of its own; it finds the composition of whichever MainActivity
     * the ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun store() = NoteTestSupport.startHost()

    @Test fun sortsPinnedFirstFiltersAndSearchesFollowUpText() {
        val work = NoteTestSupport.category("工作")
        val a = NoteTestSupport.note("甲笔记", created = 1_000)
        NoteTestSupport.note("乙笔记", created = 3_000, pinned = true)
        NoteTestSupport.note("丙笔记", created = 2_000, categoryId = work)
        // The comment hangs off 甲's follow-up, so the later search for "暗号" matches 甲 only through
        // that follow-up's comment.
        NoteTestSupport.comment(NoteTestSupport.followUp(a, "跟进A", at = 5_000), "暗号批注")
        // followUp() writes only the follow-up box, so the note's own latestFollowUpDate is set
        // here to give the 最新跟进 sort a value.
        NoteTestSupport.notes.put(NoteTestSupport.notes.get(a).apply { latestFollowUpDate = 5_000 })
        val all = arrayOf("甲笔记", "乙笔记", "丙笔记")
        ActivityScenario.launch(MainActivity::class.java).use {
            NoteTestSupport.openNotes(compose)
            waitFor(compose, "甲笔记")
            // Newest created first, the pinned note above all.
            assertEquals(listOf("乙笔记", "丙笔记", "甲笔记"), shown(compose, *all))
            // Tapping the sort label reverses the order: created times 1_000 and 2_000 now run
            // ascending, so 甲 comes before 丙, and pinned 乙 stays on top.
            compose.onNodeWithText("创建时间↓").performClick()
            compose.waitUntil(10_000) { shown(compose, *all) == listOf("乙笔记", "甲笔记", "丙笔记") }
            // Latest follow-up: only 甲 has one, notes without one come after it.
            compose.onNodeWithText("最新跟进").performClick()
            compose.waitUntil(10_000) { shown(compose, *all) == listOf("乙笔记", "甲笔记", "丙笔记") }

            compose.onNodeWithContentDescription("分类").performClick()
            // The chip label carries the category's note count, which is one here (丙).
            compose.onNodeWithText("工作 (1)").performClick()
            waitGone(compose, "甲笔记")
            assertEquals(listOf("丙笔记"), shown(compose, *all))
        }
        // Once the activity has closed, the chosen category's id is stored as an Int under
        // last_category_id.
        val prefs = NoteTestSupport.context.getSharedPreferences("NotePrefs", Context.MODE_PRIVATE)
        assertEquals(work.toInt(), prefs.getInt("last_category_id", 0))
        // A new start restores the category; the search covers follow-up and comment text.
        ActivityScenario.launch(MainActivity::class.java).use {
            NoteTestSupport.openNotes(compose)
            waitFor(compose, "丙笔记")
            assertEquals(listOf("丙笔记"), shown(compose, *all))
            compose.onNodeWithContentDescription("分类").performClick()
            compose.onNodeWithText("全部").performClick()
            waitFor(compose, "甲笔记")
            compose.onNodeWithContentDescription("搜索笔记").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("暗号")
            waitGone(compose, "丙笔记")
            assertEquals(listOf("甲笔记"), shown(compose, *all))
        }
    }
}
