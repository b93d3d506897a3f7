/*
 * Renders the dialog's cancel text button, whose click only sets the shared showAddDialog state to
 * false, so nothing is saved and the draft and inputs stay untouched.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class FollowUpTabContentDismissButton (
    private val showAddDialog: MutableState<Boolean> // 需要访问对话框显示状态来控制关闭
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                // 点击取消时，关闭对话框
                showAddDialog.value = false
            },
            content = {
                Text("取消")
            }
        )
    }

}
