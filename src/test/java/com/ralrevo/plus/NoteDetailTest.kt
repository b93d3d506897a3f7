/*
 * Drives the note detail screen in MainActivity over a store prepared by
 * NoteTestSupport.startHost. Notes, links, follow-ups and comments are seeded or read through that
 * object's boxes, and every UI step is followed by a wait on the store or the screen because saves
 * land later. The first test edits the body in place, then the title and linked contacts in the
 * edit dialog, and follows a contact link away. The second adds a follow-up, then adds, edits and
 * deletes a comment on it. It then flips the sort, checks that the sort is persisted, and deletes
 * the follow-up.
 */
package com.ralrevo.plus

import android.content.Context
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.ralrevo.plus.NoteTestSupport.waitFor
import com.ralrevo.plus.NoteTestSupport.waitGone
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.data.model.NoteContactObx
import com.ralrevo.plus.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The note detail: in-place body edit, the edit dialog, linked contacts, follow-ups and comments. */
@RunWith(RobolectricTestRunner::class)
class NoteDetailTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs before each test, so the store is ready before any activity opens.
     */
    @Before fun store() = NoteTestSupport.startHost()

    /**
     * Returns the id the repository assigns, used below as a link's contactId.
     */
    private fun contact(name: String) = runBlocking { ServiceLocator.getContactRepository(NoteTestSupport.context).insertContact(Contact(name = name)) }

    @Test fun editsTheBodyInPlaceAndTitleAndContactsInTheDialog() {
        val id = NoteTestSupport.note("详情笔记", content = "原来的正文")
        val zhang = contact("张三")
        contact("李四")
        // Only 张三 is linked at first, so picking 李四 in the dialog makes the second link.
        NoteTestSupport.links.put(NoteContactObx(noteId = id, contactId = zhang))
        ActivityScenario.launch(MainActivity::class.java).use {
            NoteTestSupport.openNote(compose, "详情笔记")
            waitFor(compose, "原来的正文")
            // Double-tapping the body text opens the in-place editor.
            compose.onNodeWithText("原来的正文").performTouchInput { doubleClick() }
            // Replacement rather than input, so the stored content must equal the new text
            // exactly.
            compose.onNode(hasSetTextAction()).performTextReplacement("改过的正文")
            // Saved after a pause in typing, without leaving the editor.
            compose.waitUntil(10_000) { NoteTestSupport.notes.get(id).content == "改过的正文" }

            compose.onNodeWithContentDescription("更多").performClick()
            compose.onNodeWithText("编辑").performClick()
            // Also matched on the text 标题 to pick the title field among the dialog's text fields.
            compose.onNode(hasSetTextAction() and hasText("标题")).performTextReplacement("新标题")
            compose.onNodeWithText("选择联系人").performClick()
            NoteTestSupport.pickContact(compose, "李四")
            compose.onNodeWithText("保存").performClick()
            // The title and the second link come from the same save, so the test waits for both.
            compose.waitUntil(10_000) { NoteTestSupport.notes.get(id).title == "新标题" && NoteTestSupport.links.count() == 2L }
            // The dialog's save keeps the body that was edited in place.
            assertEquals("改过的正文", NoteTestSupport.notes.get(id).content)
            waitFor(compose, "李四")

            // A linked contact opens that contact.
            compose.onNodeWithText("张三").performClick()
            compose.waitForIdle()
            // The note's title going away shows the contact screen replaced the note detail.
            waitGone(compose, "新标题")
        }
    }

    @Test fun addsFollowUpsAndCommentsAndRemembersTheSort() {
        val id = NoteTestSupport.note("跟进笔记")
        ActivityScenario.launch(MainActivity::class.java).use {
            NoteTestSupport.openNote(compose, "跟进笔记")
            compose.onNodeWithContentDescription("添加跟进").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("第一次跟进")
            compose.onNodeWithText("保存").performClick()
            waitFor(compose, "第一次跟进")
            // single() also proves that exactly one follow-up was stored.
            val followUp = NoteTestSupport.followUps.all.single()
            assertEquals(id to "第一次跟进", followUp.noteId to followUp.content)
            // The first follow-up fills the note's empty remark.
            compose.waitUntil(10_000) { NoteTestSupport.notes.get(id).remark == "第一次跟进" }

            // Long-pressing a follow-up offers 评论 among its actions.
            compose.onNodeWithText("第一次跟进").performTouchInput { longClick() }
            compose.onNodeWithText("评论").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("一条批注")
            compose.onNodeWithText("添加").performClick()
            waitFor(compose, "一条批注")
            assertEquals(listOf("一条批注"), NoteTestSupport.comments.all.map { it.content })

            compose.onNodeWithText("一条批注").performTouchInput { longClick() }
            // Long-pressing a comment opens its editor, prefilled with its text.
            compose.onNode(hasSetTextAction() and hasText("一条批注")).performTextReplacement("改过的批注")
            compose.onNodeWithText("保存").performClick()
            waitFor(compose, "改过的批注")
            assertEquals(listOf("改过的批注"), NoteTestSupport.comments.all.map { it.content })

            compose.onNodeWithText("改过的批注").performTouchInput { longClick() }
            compose.onNodeWithText("删除").performClick()
            waitGone(compose, "改过的批注")
            assertEquals(0L, NoteTestSupport.comments.count())

            // Tapping the selected sort turns it round, and the choice is kept.
            compose.onNodeWithText("跟进↓").performClick()
            // The arrow flips from ↓ to ↑ on the already selected sort.
            waitFor(compose, "跟进↑")
            compose.onNodeWithText("批注").performClick()
            // A newly chosen sort shows ↓.
            waitFor(compose, "批注↓")
            val prefs = NoteTestSupport.context.getSharedPreferences("note_followup_prefs", Context.MODE_PRIVATE)
            // The defaults passed here, 0 and true, differ from the expected values, so a missing
            // write fails the check.
            assertEquals(1 to false, prefs.getInt("followup_sort_mode", 0) to prefs.getBoolean("followup_sort_descending", true))

            compose.onNodeWithText("第一次跟进").performTouchInput { longClick() }
            compose.onNodeWithText("删除").performClick()
            // The second 删除 is the confirming button; hasClickAction tells it apart from other 删除
            // text.
            compose.onNode(hasText("删除") and androidx.compose.ui.test.hasClickAction()).performClick()
            waitGone(compose, "第一次跟进")
            // Deleting the follow-up removes it from the store.
            assertEquals(0L, NoteTestSupport.followUps.count())
        }
    }
}
