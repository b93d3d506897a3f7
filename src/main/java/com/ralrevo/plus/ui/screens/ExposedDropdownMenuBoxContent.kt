/*
 * Lays out the dropdown inside the box scope: a read-only field shows the label that matches
 * isLunar, and the menu lists both choices. One expanded state is shared by the icon, the menu and
 * its items, so each stays in step with the others.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.ExposedDropdownMenuBoxContent(
    isLunar: Boolean,
    onIsLunarChange: (Boolean) -> Unit,
    expanded: MutableState<Boolean>
) {
    OutlinedTextField(
        value = if (isLunar) "农历" else "公历",
        onValueChange = {},
        readOnly = true,
        label = { Text("历法") },
        trailingIcon = {
            LunarTrailingIcon(expanded)
        },
        modifier = Modifier.menuAnchor().fillMaxWidth()
    )
    ExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false }
    ) {
        DropdownMenuItems(onIsLunarChange, expanded)
    }
}
