/*
 * Edits a growable list of phone numbers with an optional label for each, held in two caller-owned
 * snapshot lists matched by index. Each row pairs a label field with a number field, and rows can
 * be deleted while more than one remains. A button adds an empty pair, and the label list may be
 * shorter than the phone list.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PhonesItemContent(
    private val phones: SnapshotStateList<String>,
    private val phoneLabels: SnapshotStateList<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows follow phones alone, so labels beyond the phone count are never shown.
            phones.forEachIndexed { i, phone ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Labels may be fewer than phones; a missing label shows as empty
                    OutlinedTextField(
                        value = if (i < phoneLabels.size) phoneLabels[i] else "",
                        onValueChange = {
                            while (phoneLabels.size <= i) phoneLabels.add("")
                            phoneLabels[i] = it
                        },
                        label = { Text("标签") },
                        placeholder = { PhoneLabelContent(i) },
                        modifier = Modifier.width(80.dp),
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    OutlinedTextField(
                        value = phone,
                        onValueChange = { phones[i] = it },
                        label = { Text("电话") },
                        modifier = Modifier.weight(1f),
                        singleLine = true
                    )
                    // Delete shows only with two or more numbers, so this editor cannot empty the
                    // list.
                    if (phones.size > 1) {
                        // A label is removed at the same index only if it exists, so later labels
                        // shift with their numbers. For example, removing index 1 of three moves
                        // the third phone and its label to index 1.
                        IconButton(
                            onClick = {
                                phones.removeAt(i)
                                if (i < phoneLabels.size) phoneLabels.removeAt(i)
                            }
                        ) {
                            DeleteButtonContent()
                        }
                    }
                }
            }

            // Both lists grow together, so a new row starts with its own empty label.
            TextButton(
                onClick = {
                    phones.add("")
                    phoneLabels.add("")
                },
                modifier = Modifier.align(Alignment.Start)
            ) {
                BtnAddPhoneContent()
            }
        }
    }
}

// 未填标签时的提示，与详情页对无标签号码的显示一致
@Composable
private fun PhoneLabelContent(index: Int) {
    // Placeholder for an empty label: index 0 shows a fixed name, and other rows show index + 1,
    // so the third row shows 3.
    Text(if (index == 0) "手机" else "电话${index + 1}")
}

@Composable
private fun DeleteButtonContent() {
    Icon(imageVector = Icons.Default.Delete, contentDescription = "删除电话")
}

@Composable
private fun BtnAddPhoneContent() {
    Text("+ 添加电话")
}
