/*
 * Shows an add button that appends typed relation types to an editable working list, and a save
 * button that copies that list into the shared types and closes the manager.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 关系类型管理：添加与保存按钮
@Composable
internal fun RelationshipScreenContent(
    customRelationTypes: MutableState<List<String>>,
    newTypeInput: MutableState<String>,
    editableTypes: MutableState<List<String>>,
    showRelationTypeManager: MutableState<Boolean>
) {
Row {
    TextButton(
        onClick = {
            if (newTypeInput.value.isNotBlank() && !editableTypes.value.contains(newTypeInput.value.trim())) {
                // The trimmed text is appended only if it is non-blank and not already listed, so
                // "  Friend " is skipped when "Friend" exists.
                editableTypes.value = editableTypes.value + newTypeInput.value.trim()
                // Input clears only after a successful add, so rejected text stays visible.
                newTypeInput.value = ""
            }
        }
    ) {
        Text("添加")
    }
    TextButton(
        onClick = {
            // 保存并应用
            customRelationTypes.value = editableTypes.value.toList()
            showRelationTypeManager.value = false
        }
    ) {
        Text("保存")
    }
}
}
