/*
 * Renders a reminder, placed inside the caller's column, that an annual card is about to expire: a
 * warning icon, a title, a message built from the remaining day count, and two equal-width
 * buttons. The composable holds no state and only forwards clicks to onDismiss and onRenew, so the
 * caller decides what closing or renewing does. Because it extends ColumnScope, it can only be
 * called from within a Column's content.
 */
package com.ralrevo.plus.ui.screens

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
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 年卡临近到期提醒内容：显示剩余天数，左侧按钮关闭提醒，右侧按钮去续费。
 */
@Composable
internal fun ColumnScope.RenewalReminderContent(
    remainingDays: Int,
    onDismiss: () -> Unit,
    onRenew: () -> Unit
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With contentDescription set to null, screen readers skip the icon, and the title below
        // carries the meaning.
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.tertiary
        )
        Spacer(Modifier.height(16.dp))
        Text("年卡即将到期", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))
        Text(
            buildString {
                append("您的年卡还有 ")
                // The count is appended as given, with no check, so 0 or a negative value appears
                // verbatim; for example, 3 yields "还有 3 天到期".
                append(remainingDays)
                append(" 天到期。到期后应用将进入只读模式，数据不会丢失，但新增、编辑、提醒等功能会暂停。")
                append("\n\n现在续费可在现有有效期上顺延一年；也可以升级永久版，一次激活永久使用。")
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(24.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons use weight(1f), so they split the row's width evenly after the 8 dp
            // gap, whatever their label lengths.
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                Text("不续了")
            }
            Button(onClick = onRenew, modifier = Modifier.weight(1f)) {
                Text("去续费")
            }
        }
    }
}
