/*
 * Chooses the secondary button text: only mode 2 gets the decline-renewal wording, and every other
 * value shows decline-activation.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 次要按钮文字：mode 为 2 时显示「暂不续费」，否则显示「暂不激活」。
 */
@Composable
internal fun RowScope.TrialExpiredOutlinedLabel(mode: Int) {
    Text(if (mode == 2) "暂不续费" else "暂不激活")
}
