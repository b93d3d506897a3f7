/*
 * Renders one follow-up of a lazy list as a full-width white card with 8 dp rounded corners, and
 * its body is the follow-up's comment content. The item is read from the list by position. A long
 * press stores that follow-up in the shared long-press menu state, which other composables can
 * observe; a plain click does nothing. The refresh counter, the editing text and the comment
 * action dialog states are passed unchanged to FollowUpTabCommentsContent, which shares them with
 * the dialogs that read them.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.ralrevo.plus.data.model.FollowUp
import com.ralrevo.plus.data.model.FollowUpComment

@Composable
fun FollowUpItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<FollowUp>,
    showLongPressMenu: MutableState<FollowUp?>,
    commentRefreshCounter: MutableState<Int>,
    editingCommentContent: MutableState<String>,
    showCommentActionDialog: MutableState<Pair<FollowUp, FollowUpComment>?>
) {
    // Throws IndexOutOfBoundsException unless index lies in 0 until items.size.
    val followUp = items[index]
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { /* 点击跟进项，暂无操作 */ },
                onLongClick = { showLongPressMenu.value = followUp }
            ),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        content = {
            FollowUpTabCommentsContent(
                followUp,
                commentRefreshCounter,
                editingCommentContent,
                showCommentActionDialog
            )
        }
    )
}
