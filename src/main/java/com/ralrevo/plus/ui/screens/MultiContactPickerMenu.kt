/*
 * Builds the category filter entries for the picker menu: an entry for all contacts, one for
 * uncategorized contacts, a divider, then one entry per category. Every entry writes its filter
 * value into selectedCategoryId and closes the menu by setting categoryExpanded to false. The
 * counts come from filteredContacts as passed in, not from any full contact list. A check icon
 * marks the entry whose value matches the current selection.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.Contact

@Composable
fun ColumnScope.MultiContactPickerMenu(
    filteredContacts: List<Contact>,
    selectedCategoryId: MutableState<Int?>,
    categoryExpanded: MutableState<Boolean>,
    categories: MutableState<List<Category>>
) {
    DropdownMenuItem(
        text = {
            allCategoriesLabel()
        },
        onClick = {
            selectedCategoryId.value = null
            categoryExpanded.value = false
        },
        trailingIcon = {
            trailingCheckForAll(selectedCategoryId)
        }
    )
    // Contacts whose categoryId is null count as uncategorized.
    val uncategorizedCount = filteredContacts.count { it.categoryId == null }
    // The uncategorized filter is stored as -1, which keeps it apart from null (all contacts).
    // trailingCheckForUncategorized tests for the same -1.
    DropdownMenuItem(
        text = {
            uncategorizedLabel(uncategorizedCount)
        },
        onClick = {
            selectedCategoryId.value = -1
            categoryExpanded.value = false
        },
        trailingIcon = {
            trailingCheckForUncategorized(selectedCategoryId)
        }
    )
    Divider()
    // Each category's count scans the whole list, so the work is categories times contacts; for
    // example, 5 categories over 200 contacts means 1000 checks.
    categories.value.forEach { category ->
        val count = filteredContacts.count { it.categoryId == category.id }
        DropdownMenuItem(
            text = {
                categoryLabel(category, count)
            },
            onClick = {
                selectedCategoryId.value = category.id
                categoryExpanded.value = false
            },
            trailingIcon = {
                if (selectedCategoryId.value == category.id) {
                    // The check appears only on the category whose id equals the current
                    // selection.
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = "已选",
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        )
    }
}

@Composable
private fun allCategoriesLabel() {
    Text("全部联系人")
}

@Composable
private fun uncategorizedLabel(count: Int) {
    Text("未分类 ($count)")
}

@Composable
private fun categoryLabel(category: Category, count: Int) {
    Text("${category.name} ($count)")
}

@Composable
private fun trailingCheckForAll(selectedCategoryId: MutableState<Int?>) {
    // A null selection means no category filter, so the all-contacts entry gets the check.
    if (selectedCategoryId.value == null) {
        Icon(Icons.Default.Check, contentDescription = "已选", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun trailingCheckForUncategorized(selectedCategoryId: MutableState<Int?>) {
    if (selectedCategoryId.value == -1) {
        Icon(Icons.Default.Check, contentDescription = "已选", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
    }
}
