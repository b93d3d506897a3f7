/*
 * Renders a growable list of phone rows, each pairing a label field with a number field, backed by
 * two caller-owned snapshot lists that are kept index-aligned. Every edit writes into the lists by
 * row index, deleting removes that index from both, and adding appends an empty entry to both, so
 * mutations recompose the rows.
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

/**
 * 编辑联系人 — 电话项组件（可重复添加/删除）
 *
 * 渲染电话号码和标签的编辑行。
 */
@Composable
internal fun LazyItemScope.PhoneSection(
    phones: SnapshotStateList<String>,
    phoneLabels: SnapshotStateList<String>
) {
    Column(
        modifier = Modifier, verticalArrangement = Arrangement.spacedBy(
            8.dp
        ), horizontalAlignment = Alignment.Start
    ) {
        // Row count follows phones alone; phoneLabels is only read by the same index.
        phones.forEachIndexed({ i, phone ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows an empty label when phoneLabels is shorter than phones, e.g. three phones
                // with two labels leave row 2 blank.
                OutlinedTextField(
                    value = if ((i >= 0) && (i <= phoneLabels.lastIndex)) phoneLabels[i] else "",
                    onValueChange = { phoneLabels[i] = it },
                    label = { Text("类型") },
                    placeholder = { Text("如：手机") },
                    modifier = Modifier.width(80.dp),
                    singleLine = true
                )
                Spacer(modifier = Modifier.width(8.dp))
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phones[i] = it },
                    label = { Text("电话号码") },
                    modifier = Modifier.weight(1f),
                    singleLine = true
                )

                // Delete is offered only above one row, so two rows drop to one and the button
                // then disappears.
                if (phones.size > 1) {
                    // Removing the same index from both lists keeps each label beside its number.
                    IconButton(
                        onClick = {
                            phones.removeAt(i)
                            phoneLabels.removeAt(i)
                        },
                        content = { Icon(imageVector = Icons.Default.Delete, contentDescription = "删除电话") }
                    )
                }
            }
        })

        // Appending to both lists gives the new row matching indices.
        TextButton(
            onClick = {
                phones.add("")
                phoneLabels.add("")
            },
            modifier = Modifier.align(Alignment.Start)
        ) {
            Text("+ 添加电话")
        }
    }
}
