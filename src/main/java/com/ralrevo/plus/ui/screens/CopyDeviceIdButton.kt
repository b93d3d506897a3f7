/*
 * Button that copies the current activation device ID to the clipboard and confirms with a short
 * toast.
 */
package com.ralrevo.plus.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 复制设备ID按钮。 */
@Composable
internal fun CopyDeviceIdButton(context: Context, activationDeviceId: MutableState<String>) {
    TextButton(
        onClick = remember(context) {
            {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // An empty ID copies an empty string.
                cm.setPrimaryClip(ClipData.newPlainText("设备ID", activationDeviceId.value))
                Toast.makeText(context, "已复制设备ID", Toast.LENGTH_SHORT).show()
            }
        }
    ) {
        Text("复制设备ID")
    }
}
