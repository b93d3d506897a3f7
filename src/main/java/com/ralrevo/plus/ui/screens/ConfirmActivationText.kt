/*
 * Picks the activation dialog's confirm label: renewal wording when the dialog was opened for
 * renewal, otherwise a plain OK.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 激活弹窗确认按钮文字。 */
@Composable
internal fun RowScope.ConfirmActivationText(activationDialogIsRenew: Boolean) {
    Text(if (activationDialogIsRenew) "确认续费" else "确定")
}
