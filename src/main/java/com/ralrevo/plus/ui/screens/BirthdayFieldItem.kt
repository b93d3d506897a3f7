/*
 * Adds one lazy-list item that shows the caller's birthday text without accepting typed input. The
 * field and its calendar icon both only set the shared picker flag to true. Nothing here sets it
 * back to false, so whatever reacts to the flag must clear it.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal fun LazyListScope.BirthdayFieldItem(
    birthday: MutableState<String>,
    showBirthdayPicker: MutableState<Boolean>
) {
    item {
        // Reading birthday.value inside the item lambda ties this item to that state, so assigning
        // new text recomposes the field with it.
        val bTxt = birthday.value
        // Read-only field; tapping it opens the birthday picker
        OutlinedTextField(
            value = bTxt,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text("生日") },
            placeholder = { Text("请选择生日") },
            trailingIcon = {
                IconButton(onClick = { showBirthdayPicker.value = true }) {
                    Icon(Icons.Default.DateRange, null)
                }
            },
            modifier = Modifier.fillMaxWidth().clickable { showBirthdayPicker.value = true }
        )
    }
}
