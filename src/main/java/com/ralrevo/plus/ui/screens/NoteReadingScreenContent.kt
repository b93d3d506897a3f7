/*
 * Lays out a whole note for reading: the title, the body, and, when follow-ups exist, a header
 * with a count and a sort toggle, followed by one translucent card per follow-up. Two lists arrive
 * separately. followUps only decides whether the section appears and supplies the count, while the
 * cards are drawn from sortedFollowUps in the order it is given. The toggle flips
 * isFollowUpDescending and saves it in prefs under "followup_sort_descending". Font size, family
 * and colour states are shared by every text here and passed down to each card.
 */
package com.ralrevo.plus.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.data.model.NoteFollowUp
import com.ralrevo.plus.data.model.NoteFollowUpComment

/**
 * 笔记内容展示组件
 */
@Composable
internal fun NoteReadingScreenContent(
    note: Note,
    sortedFollowUps: List<NoteFollowUp>,
    fontSize: MutableState<Float>,
    fontFamily: MutableState<FontFamily>,
    fontColor: MutableState<Color>,
    followUps: MutableState<List<NoteFollowUp>>,
    prefs: SharedPreferences,
    isFollowUpDescending: MutableState<Boolean>,
    followUpComments: MutableState<Map<Int, List<NoteFollowUpComment>>>
) {
    // The title is 4 sp larger than the body, so a 16 sp body gets a 20 sp title. The body's line
    // height is 1.6 times its size (25.6 sp at 16 sp), a little tighter than the 1.8 used by the
    // paged view.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 标题
        Text(
            text = note.title,
            modifier = Modifier.padding(bottom = 16.dp),
            color = fontColor.value,
            fontSize = (fontSize.value + 4).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily.value,
            style = MaterialTheme.typography.headlineMedium
        )
        
        // 内容
        Text(
            text = note.content,
            color = fontColor.value,
            fontSize = fontSize.value.sp,
            fontFamily = fontFamily.value,
            lineHeight = (fontSize.value * 1.6f).sp,
            style = MaterialTheme.typography.bodyLarge
        )
        
        // 跟进记录（如果有）
        if (followUps.value.isNotEmpty()) {
            // The 32 dp gap, the divider and the 16 dp gap separate the follow-up section from the
            // body. They appear only when followUps is non-empty.
            Spacer(modifier = Modifier.height(32.dp))
            
            HorizontalDivider()
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // 标题和排序按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The count in the heading comes from followUps, not from sortedFollowUps. The
                // heading is 2 sp above the body size.
                Text(
                    text = "跟进记录（${followUps.value.size}条）",
                    color = fontColor.value,
                    fontSize = (fontSize.value + 2).sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = fontFamily.value,
                    style = MaterialTheme.typography.titleMedium
                )
                
                // 排序切换按钮（正序/逆序）
                TextButton(
                    onClick = {
                        isFollowUpDescending.value = !isFollowUpDescending.value
                        prefs.edit().putBoolean("followup_sort_descending", isFollowUpDescending.value).apply()
                    },
                    modifier = Modifier.heightIn(min = 32.dp)
                ) {
                    // A click negates the flag and then stores the new value with apply(), which
                    // writes it to disk in the background. The icon receives the state holder
                    // itself rather than its current value.
                    FollowUpSortIcon(isDescending = isFollowUpDescending)
                }
            }
            
            // 使用 sortedFollowUps 显示跟进记录
            sortedFollowUps.forEachIndexed { index, followUp ->
                Spacer(modifier = Modifier.height(16.dp))
                
                // The card background is white at 50% alpha, so whatever lies behind the column
                // shows through each card.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White.copy(alpha = 0.5f) // 半透明白色（50%不透明度）
                    )
                ) {
                    // The index is the card's position in the sorted list. The same follow-up
                    // therefore gets a different index when the order is flipped. Every card is
                    // given the full comments map.
                    FollowUpCard(
                        index = index,
                        followUp = followUp,
                        fontSize = fontSize,
                        fontFamily = fontFamily,
                        fontColor = fontColor,
                        followUpComments = followUpComments
                    )
                }
            }
        }
        
        // This 24 dp bottom gap is always added, whether it follows the last card or the note body
        // directly.
        Spacer(modifier = Modifier.height(24.dp))
    }
}
