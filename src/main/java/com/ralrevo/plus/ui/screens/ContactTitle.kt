/*
 * Shows the loaded contact's name as a single bold top-bar line, styled titleMedium in the
 * light-theme OnSurface colour.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.ui.theme.LightThemeColors

/** 顶部栏标题：联系人姓名，缺省时显示默认标题 */
@Composable
internal fun ContactTitle(contact: State<Contact?>) {
    // A null contact yields the fixed default title instead of an empty bar.
    val contactName = contact.value?.name ?: "联系人详情"
    Text(text = contactName, color = LightThemeColors.OnSurface, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
}
