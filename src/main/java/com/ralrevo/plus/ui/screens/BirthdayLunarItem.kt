/*
 * Renders a dropdown for choosing whether a birthday uses the Gregorian (公历) or lunar (农历)
 * calendar. The choice lives in a MutableState<Boolean> owned by the caller, where true means
 * lunar, so picking an item writes straight back to the caller's state. The open or closed state
 * of the menu is kept locally, and both selection and dismissal close it. The read-only field only
 * displays a label derived from the flag.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

// 出生日历类型
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LazyItemScope.BirthdayLunarItem(
    birthdayIsLunar: MutableState<Boolean>
) {
    // Remembered locally, so it survives recomposition but is never visible to the caller.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it }
    ) {
        // Recomputed on each recomposition from the shared flag, so false shows 公历 and true shows
        // 农历.
        val selectedText = if (birthdayIsLunar.value) "农历" else "公历"
        
        // 输入框（只读）+ 下拉框
        OutlinedTextField(
            value = selectedText,
            onValueChange = { },
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
            readOnly = true,
            enabled = false,
            label = { Text("生日类型") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
        )
        
        // 下拉菜单
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Each item sets the flag and also resets expanded, which keeps the menu from staying
            // open after a choice.
            DropdownMenuItem(
                text = { Text("公历") },
                onClick = {
                    birthdayIsLunar.value = false
                    expanded = false
                }
            )
            DropdownMenuItem(
                text = { Text("农历") },
                onClick = {
                    birthdayIsLunar.value = true
                    expanded = false
                }
            )
        }
    }
}
