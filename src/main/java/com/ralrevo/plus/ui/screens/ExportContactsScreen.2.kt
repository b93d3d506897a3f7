package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 底部操作面板内容
 */
@Composable
private fun ActionSheetContent(
    selectedCount: Int,
    onExport: () -> Unit,
    onExportToCallLog: () -> Unit,
    onDelete: () -> Unit,
    onMoveToGroup: () -> Unit
) {
    // Any count of zero or below counts as nothing selected. selectedText and disabledHint are
    // never both non-null, so the header shows either the count or the hint.
    val selectedText = if (selectedCount > 0) "已选 $selectedCount 条" else null
    val disabledHint = if (selectedCount > 0) null else "请先选择联系人"

    // The padding is start 16, top 8, end 16 and bottom 40, all in dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp, top = 8.dp, 16.dp, bottom = 40.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // 拖拽指示条
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // A 2.dp corner radius is half the 4.dp height, so the handle has fully rounded ends.
            Surface(
                modifier = Modifier
                    .width(40.dp)
                    .height(4.dp),
                shape = RoundedCornerShape(2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
            ) {}
        }

        Spacer(modifier = Modifier.height(16.dp))

        // With selectedCount = 3 the title reads "批量操作（已选 3 条）"; with 0 it is just "批量操作".
        Text(
            text = if (selectedText != null) "批量操作（$selectedText）" else "批量操作",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface
        )
        // The spacer is inside the branch so the 4.dp gap goes away along with the hint.
        if (disabledHint != null) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "· $disabledHint",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        // Each item has weight(1f), so the two split the width left after the 12.dp gap evenly.
        // The second row uses the same layout, so the columns line up.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Every item uses the same selectedCount > 0 test as disabledHint, so the hint shows
            // exactly when all four actions are disabled.
            ActionMenuItem(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Add,
                title = "导出CSV",
                description = "导出为.CSV表格",
                enabled = selectedCount > 0,
                iconColor = Color(0xFF1976D2),
                bgColor = Color(0xFFE8F0FE),
                onClick = onExport
            )
            ActionMenuItem(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Person,
                title = "导出到通讯录",
                description = "写入手机通讯录",
                enabled = selectedCount > 0,
                iconColor = Color(0xFF2196F3),
                bgColor = Color(0xFFE3F2FD),
                onClick = onExportToCallLog
            )
        }

        Spacer(modifier = Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            ActionMenuItem(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Delete,
                title = "删除联系人",
                description = "删除所选联系人",
                enabled = selectedCount > 0,
                iconColor = Color(0xFFD32F2F),
                bgColor = Color(0xFFFDECEA),
                onClick = onDelete
            )
            ActionMenuItem(
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Share,
                title = "移到分组",
                description = "批量移动到分组",
                enabled = selectedCount > 0,
                iconColor = Color(0xFF388E3C),
                bgColor = Color(0xFFE8F5E9),
                onClick = onMoveToGroup
            )
        }
    }
}
