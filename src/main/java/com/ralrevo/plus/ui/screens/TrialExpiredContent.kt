/*
 * Draws the read-only lock notice inside the caller's column: a lock icon tinted with titleColor,
 * the caller's title, a message chosen by mode, and two equal-width buttons. The mode constants
 * pick the body text here and the button labels through TrialExpiredOutlinedLabel and
 * TrialExpiredButtonLabel. The left button always calls onDismiss. The right one calls
 * onActivateClick, except in clock mode, where it also dismisses.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 锁定提示内容：标题、按模式的说明，左侧按钮关闭，右侧按钮去激活/续费。
 */
@Composable
internal fun ColumnScope.TrialExpiredContent(
    mode: Int,
    titleText: String,
    titleColor: Color,
    context: Context,
    onDismiss: () -> Unit,
    onActivateClick: () -> Unit
) {
    // All content sits inside 24dp of padding, nested within the caller's ColumnScope so that the
    // weight modifiers below resolve against the Row.
    Column(modifier = Modifier.padding(24.dp)) {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = titleColor
        )
        Spacer(Modifier.height(16.dp))
        Text(titleText, color = titleColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        // Only three modes have their own text. Every other mode value falls to the else branch
        // and shows the trial-ended message, so a new lock mode without its own branch shows that
        // text.
        Text(
            when (mode) {
                LOCK_MODE_YEAR_EXPIRED -> "您的年卡已到期，应用已进入只读模式。数据不会丢失，续费年卡或升级永久版后即可恢复新增、编辑等功能。"
                LOCK_MODE_CLOCK -> "检测到系统时间早于上次使用时间，应用已进入只读模式。请将系统时间恢复正确后重新打开应用。"
                LOCK_MODE_MISMATCH -> "激活信息与本机不匹配，应用已进入只读模式。请联系客服微信：example_support，或在设置中重新激活。"
                else -> "7 天免费试用已结束，应用已进入只读模式。您仍可查看全部数据，激活后即可恢复新增、编辑等功能。"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(24.dp))
        // Both buttons take weight 1f, so they split the row width evenly with 8dp between them,
        // whatever the length of their labels.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                // The label follows the same mode value as the body text, so a mode added to one
                // place also needs to be handled in the label composables.
                TrialExpiredOutlinedLabel(mode)
            }
            // 时间异常时主按钮只是确认，不去设置页
            Button(onClick = if (mode == LOCK_MODE_CLOCK) onDismiss else onActivateClick, modifier = Modifier.weight(1f)) {
                TrialExpiredButtonLabel(mode)
            }
        }
    }
}
