/*
 * Renders the backup and restore block of the settings screen as a Compose column. All its state
 * comes in through the constructor: mutable holders for the schedule, the auto-backup switch and
 * the dialog flags, read-only states for the backup location, and three activity-result launchers.
 * The composable only reads and writes these holders and starts the launchers. It opens no dialog
 * or picker itself; it sets flags and bumps backupLocationRefreshTrigger. Turning auto backup on
 * first checks exact-alarm permission, then asks about battery optimization, then stores the
 * setting through AutoBackupManager.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.utils.ActivationManager
import com.ralrevo.plus.utils.AutoBackupManager

/**
 * 设置页「数据备份与恢复」区域。
 */
internal class SettingsBackupSection(
    private val context: Context,
    private val backupType: MutableState<AutoBackupManager.BackupType>,
    private val backupIntervalHours: MutableIntState,
    private val backupIntervalDays: MutableIntState,
    private val backupWeeklyDay: MutableIntState,
    private val backupMonthlyDay: MutableIntState,
    private val isAutoBackupEnabled: MutableState<Boolean>,
    private val showExactAlarmWarning: MutableState<Boolean>,
    private val showBackupSettingsDialog: MutableState<Boolean>,
    private val showBackupFilesDialog: MutableState<Boolean>,
    private val changeAutoBackupDirLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val currentBackupLocation: State<String>,
    private val hasBackupDirUri: State<Boolean>,
    private val isSAFDirWritable: State<Boolean>,
    private val backupLocationRefreshTrigger: MutableState<Int>,
    private val backupZipLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val restoreLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {

    /**
     * Declared on ColumnScope, so it can only be called inside a caller's Column. The body builds
     * its own padded inner Column, spacing each child 12dp apart.
     */
    @Composable
    fun ColumnScope.BackupSettingsContent() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "数据备份与恢复",
                style = MaterialTheme.typography.titleMedium
            )

            // 自动备份开关
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "启用自动备份",
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Only the interval field matching the current backupType is read, and the
                    // others are ignored. For example, DAILY with backupIntervalDays = 3 shows
                    // "每3天", and MONTHLY with backupMonthlyDay = 15 shows "每月15号".
                    Text(
                        text = when (backupType.value) {
                            AutoBackupManager.BackupType.HOURLY -> "每${backupIntervalHours.intValue}小时"
                            AutoBackupManager.BackupType.DAILY -> "每${backupIntervalDays.intValue}天"
                            AutoBackupManager.BackupType.WEEKLY -> "每周${getWeekDayText(backupWeeklyDay.intValue)}"
                            AutoBackupManager.BackupType.MONTHLY -> "每月${backupMonthlyDay.intValue}号"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // In read-only mode the switch is shown off and disabled whatever the stored value
                // is. The handler also returns early in that mode, so isAutoBackupEnabled is never
                // changed there.
                Switch(
                    checked = if (ActivationManager.isReadOnlyMode) false else isAutoBackupEnabled.value,
                    onCheckedChange = { enabled ->
                        if (ActivationManager.isReadOnlyMode) return@Switch
                        if (enabled) {
                            // 检查精确闹钟权限
                            if (!AutoBackupManager.hasExactAlarmPermission(context)) {
                                // Without exact-alarm permission nothing is enabled. Only the
                                // warning flag is raised and the switch stays off, so the user has
                                // to toggle again once permission exists.
                                showExactAlarmWarning.value = true
                            } else {
                                // 检查电池优化白名单
                                if (!AutoBackupManager.isIgnoringBatteryOptimizations(context)) {
                                    // The battery-optimization request does not block enabling.
                                    // Auto backup is switched on on the next lines whether or not
                                    // the request is granted.
                                    AutoBackupManager.requestIgnoreBatteryOptimizations(context)
                                }
                                // The UI state and the stored setting are updated together, so the
                                // switch and the persisted value agree.
                                isAutoBackupEnabled.value = true
                                AutoBackupManager.setAutoBackupEnabled(context, true)
                            }
                        } else {
                            // Turning the switch off skips every permission check and just clears
                            // both the UI state and the stored setting.
                            isAutoBackupEnabled.value = false
                            AutoBackupManager.setAutoBackupEnabled(context, false)
                        }
                    },
                    enabled = !ActivationManager.isReadOnlyMode
                )
            }

            // 自动备份设置按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Sets only the flag. The settings dialog must be driven by
                // showBackupSettingsDialog from outside this composable.
                Button(
                    onClick = { showBackupSettingsDialog.value = true },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("备份设置")
                }
                OutlinedButton(
                    onClick = { showBackupFilesDialog.value = true },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("查看备份")
                }
            }

            // 自动备份路径配置
            if (isAutoBackupEnabled.value) {
                // The row follows the stored isAutoBackupEnabled, not the displayed switch. In
                // read-only mode with auto backup stored as on, this row still appears even though
                // the switch shows off.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "备份位置：${currentBackupLocation.value}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1
                        )
                        // 自定义目录权限失效提示
                        if (hasBackupDirUri.value && !isSAFDirWritable.value) {
                            // Shown only when a custom directory is recorded but not writable. The
                            // text tells the user that backups fall back to Downloads.
                            Text(
                                text = "自定义目录权限失效，已自动降级到Downloads",
                                color = Color.Red,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // 删除自定义目录按钮（如果有的话），否则显示自定义按钮
                    if (hasBackupDirUri.value) {
                        // Clears the stored custom directory, then increments the counter so that
                        // anything keyed on backupLocationRefreshTrigger recomputes the location
                        // states.
                        TextButton(
                            onClick = {
                                AutoBackupManager.clearBackupDirUri(context)
                                backupLocationRefreshTrigger.value++
                            }
                        ) {
                            Text("删除自定义")
                        }
                    } else {
                        // Opens the directory picker with no starting location. launch returns
                        // before the user picks anything, so a refresh keyed on the counter bump
                        // runs before any new directory has been chosen.
                        TextButton(
                            onClick = {
                                changeAutoBackupDirLauncher.launch(null)
                                backupLocationRefreshTrigger.value++
                            }
                        ) {
                            Text("自定义")
                        }
                    }
                }
            }

            // 手动备份和恢复按钮
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The suggested file name is built at click time from local time, using the
                // pattern yyyyMMdd_HHmmss: eight date digits, an underscore, then six time digits.
                // A new SimpleDateFormat is created on each click rather than shared.
                Button(
                    onClick = {
                        val timestamp = java.text.SimpleDateFormat(
                            "yyyyMMdd_HHmmss",
                            java.util.Locale.getDefault()
                        ).format(java.util.Date())
                        val zipName = "contact_backup_$timestamp.zip"
                        backupZipLauncher.launch(zipName)
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("创建备份")
                }

                OutlinedButton(
                    onClick = { restoreLauncher.launch(arrayOf("*/*")) },
                    modifier = Modifier.weight(1f)
                ) {
                    Text("恢复数据")
                }
            }

            // 提示信息
            val noticeText =
                "重要提示：\n1. 默认备份到Downloads/业务通讯录备份目录，卸载应用不会删除\n2. 可通过“自定义目录”选择SD卡等其它位置\n3. 自动备份只保留最新5条记录\n4. 恢复数据库后需要重启应用"
            // A fixed notice. Its figures, such as the Downloads default and keeping the latest
            // five records, are only text here and are not enforced by this code.
            Text(
                text = noticeText,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
