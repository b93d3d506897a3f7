/*
 * Maps the entry's call type to a label and colour, then lays out one row. The row holds a tinted
 * phone icon, the name or number above a type line, and the time with the duration on the right.
 * Clicks and long clicks go straight to the caller's handlers.
 */
package com.ralrevo.plus.ui.screens

import android.provider.CallLog
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 一条通话记录：联系人姓名（或号码）、通话类型、号码、时间和时长；点击回拨，长按弹出菜单。 */
@Composable
fun CallLogItem(entry: CallLogEntry, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Rejected calls share the missed-call colour. Any other type code falls to 未知 in grey.
    val (callTypeText, callTypeColor) = when (entry.type) {
        CallLog.Calls.INCOMING_TYPE -> "来电" to Color(0xFF4CAF50)
        CallLog.Calls.OUTGOING_TYPE -> "去电" to Color(0xFF2196F3)
        CallLog.Calls.MISSED_TYPE -> "未接来电" to Color(0xFFF44336)
        CallLog.Calls.REJECTED_TYPE -> "已拒绝" to Color(0xFFF44336)
        else -> "未知" to Color.Gray
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Phone, contentDescription = null, tint = callTypeColor, modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A null or blank name falls back to the number, and an empty number to 未知号码. Only
            // missed calls tint the name.
            Text(
                text = entry.name?.takeIf { it.isNotBlank() } ?: entry.number.ifEmpty { "未知号码" },
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                color = if (entry.type == CallLog.Calls.MISSED_TYPE) callTypeColor else Color(0xFF1A1A1A)
            )
            Text(text = "$callTypeText · ${entry.number}", fontSize = 13.sp, color = Color.Gray)
        }
        Column(horizontalAlignment = Alignment.End) {
            // date is taken as milliseconds since the epoch and shown without a year, for example
            // 03-05 14:07. A new formatter is built on each composition.
            Text(
                text = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(entry.date)),
                fontSize = 12.sp,
                color = Color.Gray
            )
            // duration is treated as seconds and split into minutes and seconds, so 125 gives
            // 2分5秒. A duration of zero or less shows no line.
            if (entry.duration > 0) {
                Text(text = "${entry.duration / 60}分${entry.duration % 60}秒", fontSize = 12.sp, color = Color.Gray)
            }
        }
    }
    // The divider belongs to this item, so every row draws its own divider below itself.
    HorizontalDivider(color = Color(0x1F000000), thickness = 0.5.dp)
}
