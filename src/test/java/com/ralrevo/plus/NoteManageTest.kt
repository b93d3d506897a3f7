/*
 * Exercises note management through the UI: creating a note with a linked contact, the long-press
 * actions on a seeded note, and adding, renaming and deleting a category. Data is seeded and read
 * back through NoteTestSupport's ObjectBox boxes. After each tap the store is polled with
 * waitStored, because text on screen does not show that the matching row has already been written.
 * The long-press test seeds one row in every dependent box, so the final counts show that deleting
 * the note clears them all.
 */
package com.ralrevo.plus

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
import com.ralrevo.plus.di.ServiceLocator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Creating a note, the long-press menu, and the note categories. */
@RunWith(RobolectricTestRunner::class)
class NoteManageTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun store() = NoteTestSupport.startHost()

    /**
     * Polls condition through the compose rule for up to 10 seconds, so the UI is kept idle
     * between checks of store writes.
     */
    private fun waitStored(what: String, condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }

    @Test fun createsANoteWithALinkedContact() {
        // runBlocking waits for the suspend insert, so its returned id can be compared with the
        // saved link's contactId.
        val contactId = runBlocking { ServiceLocator.getContactRepository(NoteTestSupport.context).insertContact(Contact(name = "王五")) }
        ActivityScenario.launch(MainActivity::class.java).use {
            NoteTestSupport.openNotes(compose)
            compose.onNodeWithContentDescription("添加笔记").performClick()
            // hasText also matches a text field's label, so the labels 标题 and 内容 tell the title
            // field from the content field.
            compose.onNode(hasSetTextAction() and hasText("标题")).performTextInput("新笔记")
            compose.onNode(hasSetTextAction() and hasText("内容")).performTextInput("正文")
            compose.onNodeWithText("选择联系人").performClick()
            NoteTestSupport.pickContact(compose, "王五")
            compose.onNodeWithText("保存").performClick()
            waitFor(compose, "新笔记")
            // The link is polled on its own, since the title being visible does not prove the link
            // row exists yet.
            waitStored("link") { NoteTestSupport.links.all.isNotEmpty() }
            val note = NoteTestSupport.notes.all.single()
            assertEquals("新笔记" to "正文", note.title to note.content)
            // There is exactly one link, and it joins the single saved note's id to the id the
            // repository returned.
            assertEquals(listOf(note.id to contactId), NoteTestSupport.links.all.map { it.noteId to it.contactId })
            // The contact's name is not stored as the link's remark.
            assertNull(NoteTestSupport.links.all.single().remark)
        }
    }

    @Test fun longPressPinsMovesAndDeletesWithEverythingAttached() {
        val work = NoteTestSupport.category("工作")
        // The note gets a follow-up with a comment, a contact link and a reminder one hour ahead,
        // so each dependent box holds a row that the cascade must remove.
        val id = NoteTestSupport.note("长按笔记")
        NoteTestSupport.comment(NoteTestSupport.followUp(id, "附带跟进"), "附带批注")
        // contactId 9 needs no matching contact; only the link row matters for the count at the
        // end.
        NoteTestSupport.links.put(com.ralrevo.plus.data.model.NoteContactObx(noteId = id, contactId = 9))
        NoteTestSupport.reminders.put(com.ralrevo.plus.data.model.NoteReminderObx(noteId = id, reminderType = 1, reminderDate = System.currentTimeMillis() + 3_600_000))
        ActivityScenario.launch(MainActivity::class.java).use {
            NoteTestSupport.openNotes(compose)
            waitFor(compose, "长按笔记")
            compose.onNodeWithText("长按笔记").performTouchInput { longClick() }
            compose.onNodeWithText("置顶").performClick()
            waitStored("pin") { NoteTestSupport.notes.get(id).isPinned }
            // The next long-press starts only after the 置顶 text is composed again.
            waitFor(compose, "置顶")

            compose.onNodeWithText("长按笔记").performTouchInput { longClick() }
            compose.onNodeWithText("移动到分类").performClick()
            compose.onNodeWithText("工作").performClick()
            waitStored("move") { NoteTestSupport.notes.get(id).categoryId == work }

            compose.onNodeWithText("长按笔记").performTouchInput { longClick() }
            compose.onNodeWithText("设置提醒").performClick()
            // 设置提醒 leads to a screen that lists the seeded reminder under 待提醒; pressBack returns
            // to the note list.
            waitFor(compose, "待提醒")
            compose.onNodeWithText("待提醒").assertExists()
            androidx.test.espresso.Espresso.pressBack()
            compose.waitForIdle()

            compose.onNodeWithText("长按笔记").performTouchInput { longClick() }
            compose.onNodeWithText("删除").performClick()
            // onNode demands a single match, so at this point the confirm button is the only
            // clickable node that reads 删除.
            compose.onNode(hasText("删除") and androidx.compose.ui.test.hasClickAction()).performClick()
            waitGone(compose, "长按笔记")
            waitStored("cascade") { NoteTestSupport.notes.count() == 0L }
            // The order is followUps, comments, reminders, links, and all four must be empty once
            // the note is gone.
            assertEquals(listOf(0L, 0L, 0L, 0L), listOf(NoteTestSupport.followUps.count(), NoteTestSupport.comments.count(), NoteTestSupport.reminders.count(), NoteTestSupport.links.count()))
        }
    }

    @Test fun managesCategoriesAndDeletingOneLeavesItsNotesUncategorized() {
        ActivityScenario.launch(MainActivity::class.java).use {
            NoteTestSupport.openNotes(compose)
            compose.onNodeWithContentDescription("分类").performClick()
            compose.onNodeWithText("管理分类").performClick()
            compose.onNodeWithText("新建分类").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("客户")
            compose.onNodeWithText("保存").performClick()
            waitFor(compose, "客户")
            val category = NoteTestSupport.categories.all.single()
            // No colour is chosen in the dialog, yet the stored category carries #4CAF50.
            assertEquals("客户" to "#4CAF50", category.name to category.color)

            compose.onNodeWithText("客户").performClick()
            // performTextReplacement clears the old name instead of appending to it, so the stored
            // name becomes exactly 大客户.
            compose.onNode(hasSetTextAction()).performTextReplacement("大客户")
            compose.onNodeWithText("保存").performClick()
            waitFor(compose, "大客户")
            assertEquals("大客户", NoteTestSupport.categories.get(category.id).name)

            // The note goes straight into the store while the screen is open, so it belongs to the
            // category that is about to be deleted.
            val noteId = NoteTestSupport.note("客户笔记", categoryId = category.id)
            compose.onNodeWithContentDescription("删除分类").performClick()
            compose.onNode(hasText("删除") and androidx.compose.ui.test.hasClickAction()).performClick()
            waitGone(compose, "大客户")
            // Deleting the category keeps its note and sets the note's categoryId to null.
            waitStored("uncategorized") { NoteTestSupport.notes.get(noteId).categoryId == null }
            assertTrue(NoteTestSupport.categories.isEmpty)
        }
    }
}
