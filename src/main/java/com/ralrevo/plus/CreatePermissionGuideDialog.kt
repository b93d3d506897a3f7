/*
 * Renders a card with a title, an explanation and a row of two buttons, and leaves it to the
 * caller when the card goes away. Both buttons end in onDismiss. The settings button first starts
 * the system notification-settings screen for this package, passing act.packageName as the extra,
 * and then dismisses.
 */
package com.ralrevo.plus

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Body of the notification-permission guide shown when the permission was refused: it explains
 * what reminders need and opens the app's notification settings.
 */
@Composable
internal fun CreatePermissionGuideDialog(act: Context, onDismiss: () -> Unit) {
    // The card fills the width the caller gives it. The 24dp padding and 12dp spacing apply to the
    // title, the text and the button row alike.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("开启通知权限", style = MaterialTheme.typography.titleLarge)
            Text(
                "未开启通知权限，生日提醒、跟进提醒和笔记提醒将无法显示。请在系统设置中允许本应用发送通知。",
                style = MaterialTheme.typography.bodyMedium
            )
            // The buttons sit at the end of the row. 稍后 only dismisses, so the permission stays as
            // it was.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("稍后") }
                TextButton(onClick = {
                    act.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, act.packageName)
                    )
                    onDismiss()
                }) { Text("去设置") }
            }
        }
    }
}
