/*
 * Renders the import screen's top bar with a select-all toggle, and a header row with counts and a
 * target-category dropdown. The toggle reads and replaces the whole list in the shared
 * systemContacts state through getSystemContacts and setSystemContacts. The header keeps its
 * dropdown open flag and chosen category in states owned by the caller.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralrevo.plus.data.model.Category
import androidx.compose.ui.unit.dp

/**
 * isAllSelected comes from the caller and is not computed here; the toggle only reads and replaces
 * the list.
 */
@Composable
internal fun ImportContactsScreenContent(
    onBack: () -> Unit,
    isAllSelected: Boolean,
    systemContacts: MutableState<List<SelectableContact>>,
) {
    TopAppBar(
        title = { Text("导入联系人") },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "返回")
            }
        },
        actions = {
            if (getSystemContacts(systemContacts).isNotEmpty()) {
                TextButton(
                    onClick = remember(isAllSelected) {
                        {
                            // Example: with isAllSelected false every importable contact becomes
                            // selected; with true all are cleared. Already-imported contacts keep
                            // their isSelected value either way.
                            val newSelectedState = !isAllSelected
                            val updatedContacts = getSystemContacts(systemContacts).map { contact ->
                                if (!contact.isAlreadyImported) {
                                    contact.copy(isSelected = newSelectedState)
                                } else {
                                    contact
                                }
                            }
                            // Assigns a new list instead of mutating the old one, which is what
                            // lets Compose see the change.
                            setSystemContacts(systemContacts, updatedContacts)
                        }
                    }) {
                    // Shows Clear with the label 反选 when all are selected, otherwise Check with
                    // 全选.
                    Icon(
                        imageVector = if (isAllSelected)
                            Icons.Default.Clear
                        else
                            Icons.Default.Check,
                        contentDescription = if (isAllSelected) "反选" else "全选",
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(if (isAllSelected) "反选" else "全选")
                }
            }
        }
    )
}

/**
 * The top bar and SystemContactCollector read the list only through this accessor.
 */
internal fun getSystemContacts(systemContacts: MutableState<List<SelectableContact>>): List<SelectableContact> =
    systemContacts.value

/**
 * Replaces the whole list; callers build a new list and never edit entries in place.
 */
internal fun setSystemContacts(systemContacts: MutableState<List<SelectableContact>>, contacts: List<SelectableContact>) {
    systemContacts.value = contacts
}

/** 顶部状态区域：已选/可导入数量，以及导入到的目标分类（null 为未分组） */
@Composable
internal fun ImportContactsHeader(
    selectedCount: Int,
    importableCount: Int,
    expanded: MutableState<Boolean>,
    categories: List<Category>,
    selectedCategoryId: MutableState<Int?>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the count text the spare width and pushes the category button to the
        // end of the row.
        Text("已选 $selectedCount / 可导入 $importableCount", modifier = Modifier.weight(1f))
        Box {
            TextButton(onClick = { expanded.value = true }) {
                // If selectedCategoryId is null or matches no id, firstOrNull gives null and the
                // label falls back to 未分组. For example, id 3 with categories holding ids 1 and 2
                // shows 未分组.
                Text("导入到：" + (categories.firstOrNull { it.id == selectedCategoryId.value }?.name ?: "未分组"))
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            // Dismissing closes the menu, and every item's click also closes it after storing its
            // choice.
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
                // This fixed first item stores null, the ungrouped choice.
                DropdownMenuItem(
                    text = { Text("未分组") },
                    onClick = { selectedCategoryId.value = null; expanded.value = false }
                )
                // One item per category, in the order of the given list.
                categories.forEach { category ->
                    DropdownMenuItem(
                        text = { Text(category.name) },
                        onClick = { selectedCategoryId.value = category.id; expanded.value = false }
                    )
                }
            }
        }
    }
}
