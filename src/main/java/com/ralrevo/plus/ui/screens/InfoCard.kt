package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 联系人详情的信息卡片：标题行（右侧可放入口）+ 内容行 */
@Composable
internal fun InfoCard(
    title: String,
    contentLo: @Composable RowScope.() -> Unit = {},
    extraContentLo: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color(0xFF1A1A1A), modifier = Modifier.weight(1f))
                contentLo()
            }
            extraContentLo()
        }
    }
}

/**
 * 一行信息：点击整行复制。有 actionIcon 时右侧按钮执行 onAction（如拨号）；
 * 只有 onAction 时点左侧图标执行（如地址打开地图）。
 */
@Composable
internal fun InfoRow(
    label: String,
    value: String,
    icon: ImageVector,
    onAction: (() -> Unit)?,
    onCopy: () -> Unit,
    actionIcon: ImageVector? = null,
    textAlign: TextAlign = TextAlign.End
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onCopy),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onAction != null && actionIcon == null) {
            IconButton(onClick = onAction, modifier = Modifier.size(32.dp)) {
                Icon(icon, contentDescription = label, tint = Color(0xFF2196F3), modifier = Modifier.size(20.dp))
            }
        } else {
            Icon(icon, contentDescription = null, tint = Color(0xFF999999), modifier = Modifier.size(20.dp))
        }
        Spacer(modifier = Modifier.width(8.dp))
        Text(label, color = Color(0xFF666666), fontSize = 14.sp)
        Spacer(modifier = Modifier.width(12.dp))
        Text(value, color = Color(0xFF1A1A1A), fontSize = 15.sp, textAlign = textAlign, modifier = Modifier.weight(1f))
        if (onAction != null && actionIcon != null) {
            IconButton(onClick = onAction) {
                Icon(actionIcon, contentDescription = label, tint = Color(0xFF4CAF50))
            }
        }
    }
}
