/*
 * Shows two Compose dialogs for trial and annual-card states. The lock dialog maps a mode code to
 * a title and title color, then passes them with the callbacks to TrialExpiredContent. The renewal
 * dialog forwards the remaining days to RenewalReminderContent. Both put their content in a
 * full-width Card inside a Dialog whose dismiss request calls onDismiss.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog

// 锁定模式常量
const val LOCK_MODE_TRIAL = 1           // 试用期结束
const val LOCK_MODE_YEAR_EXPIRED = 2    // 年卡激活后到期
const val LOCK_MODE_CLOCK = 3           // 系统时间不正确
const val LOCK_MODE_MISMATCH = 4        // 激活信息异常

/**
 * 试用期结束提示弹窗
 */
@Composable
fun TrialExpiredDialog(
    onDismiss: () -> Unit,
    onActivateClick: () -> Unit,
    mode: Int = LOCK_MODE_TRIAL
) {
    // LocalContext is read here in composition and passed down, so the content receives it as a
    // parameter.
    val context = LocalContext.current

    // 根据模式确定标题和颜色
    val (titleText, titleColor) = when (mode) {
        // Only modes 2 to 4 use the error color; mode 1 and any unknown value fall to the else
        // branch.
        LOCK_MODE_YEAR_EXPIRED -> "年卡已到期" to MaterialTheme.colorScheme.error
        LOCK_MODE_CLOCK -> "系统时间异常" to MaterialTheme.colorScheme.error
        LOCK_MODE_MISMATCH -> "激活信息异常" to MaterialTheme.colorScheme.error
        else -> "试用期已结束" to MaterialTheme.colorScheme.onSurface
    }

    // The Dialog stays shown until the caller removes it from composition in response to
    // onDismiss.
    Dialog(onDismissRequest = { onDismiss() }) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium
        ) {
            TrialExpiredContent(mode, titleText, titleColor, context, onDismiss, onActivateClick)
        }
    }
}

/**
 * 续费提醒弹窗
 */
@Composable
fun RenewalReminderDialog(
    remainingDays: Int,
    onDismiss: () -> Unit,
    onRenew: () -> Unit
) {
    Dialog(onDismissRequest = { onDismiss() }) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium
        ) {
            RenewalReminderContent(remainingDays, onDismiss, onRenew)
        }
    }
}
