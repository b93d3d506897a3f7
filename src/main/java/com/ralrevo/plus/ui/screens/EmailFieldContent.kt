/*
 * Shows one full-width, single-line outlined text field for the email value as a lazy-list item,
 * with the text kept in state the caller owns.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class EmailFieldContent(
    private val email: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The field has no validation here, so any text the user types is stored as it is.
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text("邮箱") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
    }
}
