/*
 * Adds a comment to a follow-up through the long-press menu on the 事项 tab, then edits it and
 * deletes it through the comment's own long-press dialog. After each step the test checks the
 * screen and also what ContactFollowUpCommentHelper.getComments returns for the follow-up, so the
 * UI and the stored comments must agree at every stage.
 */
package com.ralrevo.plus

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.utils.ContactFollowUpCommentHelper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 追加 a comment to a follow-up on the 事项 tab, then edit and delete it from its long-press dialog. */
@RunWith(RobolectricTestRunner::class)
class FollowUpCommentTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun addsEditsAndDeletesACommentOnAFollowUp() {
        TestHost.assumeStoreLoads()
        val id = FollowUpTestSupport.contact("孙七")
        // Only the stored id and the contact id are copied into this object, and getComments is
        // called with it throughout.
        val followUp = FollowUp(id = FollowUpTestSupport.followUp(FollowUp(contactId = id, content = "待批注的记录")), contactId = id)
        ActivityScenario.launch(MainActivity::class.java).use {
            FollowUpTestSupport.openFollowUpTab(compose, "孙七")
            compose.onNodeWithText("待批注的记录").performTouchInput { longClick() }
            compose.onNodeWithText("追加").performClick()
            compose.onNodeWithText("批注内容").performTextInput("第一条批注")
            compose.onNodeWithText("保存").performClick()
            compose.onNodeWithText("第一条批注").assertExists()
            assertEquals(listOf("第一条批注"), ContactFollowUpCommentHelper.getComments(followUp).map { it.content })

            compose.onNodeWithText("第一条批注").performTouchInput { longClick() }
            // The edit dialog's text field starts out with the current comment, so the field is
            // matched by that text and replaced.
            compose.onNode(hasSetTextAction() and hasText("第一条批注")).performTextReplacement("改过的批注")
            compose.onNodeWithText("保存").performClick()
            compose.onNodeWithText("改过的批注").assertExists()
            assertEquals(listOf("改过的批注"), ContactFollowUpCommentHelper.getComments(followUp).map { it.content })

            compose.onNodeWithText("改过的批注").performTouchInput { longClick() }
            compose.onNodeWithText("删除").performClick()
            compose.onNodeWithText("改过的批注").assertDoesNotExist()
            // After the delete, no comments are left for the follow-up.
            assertEquals(emptyList<Any>(), ContactFollowUpCommentHelper.getComments(followUp))
        }
    }
}
