package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * 编辑联系人 — 邮箱项组件
 *
 * 渲染邮箱输入框。
 */
@Composable
internal fun LazyItemScope.EditContactEmailItem(
    emailState: MutableState<String>
) {
    // Every edit is written straight into emailState with no trimming or validation, and the
    // caller holds the value.
    OutlinedTextField(
        value = emailState.value,
        onValueChange = { emailState.value = it },
        label = { Text("电子邮箱") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
}
