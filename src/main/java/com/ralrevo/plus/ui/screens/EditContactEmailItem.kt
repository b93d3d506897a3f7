package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 编辑联系人 — 邮箱项组件
 *
 * 渲染邮箱输入框。
 */
@Composable
internal fun LazyItemScope.EmailSection(
    email: String,
    onEmailChange: (String) -> Unit
) {
    // Every edit goes straight to onEmailChange with no trimming or validation, and the
    // caller holds the value.
    OutlinedTextField(
        value = email,
        onValueChange = onEmailChange,
        label = { Text("电子邮箱") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
}
