package com.ralrevo.plus

import android.content.Context
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.ralrevo.plus.data.local.ObjectBoxDatabase
import com.ralrevo.plus.data.model.NoteCategoryObx
import com.ralrevo.plus.data.model.NoteContactObx
import com.ralrevo.plus.data.model.NoteFollowUpCommentObx
import com.ralrevo.plus.data.model.NoteFollowUpObx
import com.ralrevo.plus.data.model.NoteObx
import com.ralrevo.plus.data.model.NoteReminderObx
import io.objectbox.Box

/** Seeds notes straight into the app's store and drives the Notes tab from the app's start. */
internal object NoteTestSupport {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private inline fun <reified T> box(): Box<T> = ObjectBoxDatabase.getInstance(context).boxFor(T::class.java)

    /** Before a test: the store must load. */
    fun startHost() = TestHost.assumeStoreLoads()

    val notes get() = box<NoteObx>()
    val categories get() = box<NoteCategoryObx>()
    val followUps get() = box<NoteFollowUpObx>()
    val comments get() = box<NoteFollowUpCommentObx>()
    val reminders get() = box<NoteReminderObx>()
    val links get() = box<NoteContactObx>()

    fun note(title: String, created: Long = System.currentTimeMillis(), pinned: Boolean = false, categoryId: Long? = null, content: String = "$title 的内容") =
        notes.put(NoteObx(title = title, content = content, createdAt = created, updatedAt = created, isPinned = pinned, categoryId = categoryId))

    fun category(name: String) = categories.put(NoteCategoryObx(name = name))

    fun followUp(noteId: Long, content: String, at: Long = System.currentTimeMillis()) =
        followUps.put(NoteFollowUpObx(noteId = noteId, content = content, followDate = at, isActiveReminder = false))

    fun comment(followUpId: Long, content: String) = comments.put(NoteFollowUpCommentObx(followUpId = followUpId, content = content))

    fun waitFor(compose: ComposeTestRule, text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(compose: ComposeTestRule, text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** The given texts that are composed (on screen or scrolled out of it), top to bottom. */
    fun shown(compose: ComposeTestRule, vararg texts: String): List<String> {
        compose.waitForIdle()
        return texts.filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
            .sortedBy { compose.onAllNodesWithText(it).fetchSemanticsNodes().first().positionInRoot.y }
    }

    /** In the note dialog's contact picker, below the dialog's fold: scroll the dialog, tick the contact's box. */
    fun pickContact(compose: ComposeTestRule, name: String) {
        waitFor(compose, name)
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("搜索联系人"))).performTouchInput { swipeUp() }
        compose.onNode(isToggleable() and hasAnySibling(hasText(name))).performClick()
    }

    /** From the start screen: the 笔记 tab of the bottom bar. */
    fun openNotes(compose: ComposeTestRule) {
        waitFor(compose, "笔记")
        compose.onNodeWithText("笔记").performClick()
        compose.waitForIdle()
    }

    /** From the start screen: the Notes tab, then the note. */
    fun openNote(compose: ComposeTestRule, title: String) {
        openNotes(compose)
        waitFor(compose, title)
        compose.onNodeWithText(title).performClick()
        compose.waitForIdle()
    }
}
