package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * 编辑联系人 — 公司项组件
 *
 * 渲染公司输入框。
 */
@Composable
internal fun LazyItemScope.EditContactCompanyItem(
    companyState: MutableState<String>
) {
    // Every edit is written straight into companyState with no trimming or validation, and the
    // caller holds the value.
    OutlinedTextField(
        value = companyState.value,
        onValueChange = { companyState.value = it },
        label = { Text("公司") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
}
