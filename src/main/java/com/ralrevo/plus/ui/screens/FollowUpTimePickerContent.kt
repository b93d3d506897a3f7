/*
 * Shows an hour stepper and a minute stepper, each made of a minus button, the zero-padded current
 * value and a plus button. The buttons write straight into the caller's two MutableState values,
 * so the caller owns the chosen time and sees each change at once. The click handlers limit hours
 * to 0 through 23 and minutes to 0 through 59. The two values stay independent.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 跟进时间选择内容
 */
@Composable
internal fun FollowUpTimePickerContent(
    selectedHour: MutableState<Int>,
    selectedMinute: MutableState<Int>
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // 小时选择
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("小时:", style = MaterialTheme.typography.bodyLarge)
            // Decrement stops at 0 instead of wrapping, so pressing minus at 00 leaves the hour
            // unchanged.
            Button(
                onClick = { if (selectedHour.value > 0) selectedHour.value-- },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF0052D9)
                )
            ) {
                Text("-", style = MaterialTheme.typography.headlineSmall, color = Color.White)
            }
            // %02d pads to two digits, so hour 7 shows as 07.
            Text(
                text = String.format("%02d", selectedHour.value),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            // Increment stops at 23 with no wrap, so pressing plus at 23 does nothing.
            Button(
                onClick = { if (selectedHour.value < 23) selectedHour.value++ },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF0052D9)
                )
            ) {
                Text("+", style = MaterialTheme.typography.headlineSmall, color = Color.White)
            }
        }
        
        // 分钟选择
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("分钟:", style = MaterialTheme.typography.bodyLarge)
            // Same lower bound of 0 as the hour; the minute never borrows from the hour.
            Button(
                onClick = { if (selectedMinute.value > 0) selectedMinute.value-- },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF0052D9)
                )
            ) {
                Text("-", style = MaterialTheme.typography.headlineSmall, color = Color.White)
            }
            Text(
                text = String.format("%02d", selectedMinute.value),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
            // Upper bound is 59: pressing plus at 59 keeps the minute at 59 and does not advance
            // the hour.
            Button(
                onClick = { if (selectedMinute.value < 59) selectedMinute.value++ },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF0052D9)
                )
            ) {
                Text("+", style = MaterialTheme.typography.headlineSmall, color = Color.White)
            }
        }
    }
}
