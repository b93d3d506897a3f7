package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 编辑联系人 — 公司项组件
 *
 * 渲染公司输入框。
 */
@Composable
internal fun LazyItemScope.CompanySection(
    company: String,
    onCompanyChange: (String) -> Unit
) {
    // Every edit goes straight to onCompanyChange with no trimming or validation, and the
    // caller holds the value.
    OutlinedTextField(
        value = company,
        onValueChange = onCompanyChange,
        label = { Text("公司") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true
    )
}
