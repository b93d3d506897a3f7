/*
 * Chooses the primary button text from an integer mode: 2 gives the renew wording, 3 gives the
 * acknowledgement, and any other value falls back to activation.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 主按钮文字：mode 为 2 时「去续费」，为 3 时「我知道了」，其余「去激活」。
 */
@Composable
internal fun RowScope.TrialExpiredButtonLabel(mode: Int) {
    Text(
        when (mode) {
            2 -> "去续费"
            3 -> "我知道了"
            else -> "去激活"
        }
    )
}
