package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 编辑联系人 — 职位项组件
 *
 * 渲染职位输入框。
 */
@Composable
internal fun LazyItemScope.PositionSection(
    position: String,
    onPositionChange: (String) -> Unit
) {
    // Every edit goes straight to onPositionChange with no trimming or validation, and the
    // caller holds the value.
    OutlinedTextField(
        value = position,
        onValueChange = onPositionChange,
        label = { Text("职位") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
}
