/*
 * Shows one full-width, single-line outlined text field for the position value as a lazy-list
 * item, reading and writing a string state that the caller owns.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class PositionFieldContent(
    private val position: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The value is read from the state on each recomposition, so changes made elsewhere also
        // show up here.
        OutlinedTextField(
            value = position.value,
            onValueChange = { position.value = it },
            label = { Text("职位") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
    }
}
