/*
 * Renders the category dropdown's entries from the given states and view model flows. Each tap
 * writes internalSelectedCategoryId and then closes the menu through categoryExpanded. A selection
 * is encoded as null for all contacts, -1 for ungrouped, and a category id otherwise. The check
 * marks read actualSelectedCategoryId, a separate state from the one the clicks write, so a tap's
 * check appears only once that state reflects it. invoke must run inside a composition because it
 * collects view model flows.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt

import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.ui.theme.LightThemeColors
import com.ralrevo.plus.viewmodel.ContactViewModel

/**
 * Body of the category selection DropdownMenu in [ContactListScreen]: an
 * "All contacts" entry, an "Ungrouped" entry while ungrouped contacts
 * exist, one entry per category (each with a leading color dot, a
 * trailing check mark when selected, and a contact count), and a
 * "Manage categories" entry while any category exists.
 *
 * Observes `viewModel.ungroupedContactCount` and
 * `viewModel.categoryContactCounts` (the contact count per category id).
 */
internal class CategoryMenuContent(
    private val viewModel: ContactViewModel,
    private val totalCount: State<Int>,
    private val categories: State<List<Category>>,
    private val actualSelectedCategoryId: State<Int?>,
    private val internalSelectedCategoryId: MutableState<Int?>,
    private val categoryExpanded: MutableState<Boolean>,
    private val onCategoriesClick: () -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Choosing all contacts writes null and closes the menu; the number shown is whatever
        // totalCount holds when this composes.
        DropdownMenuItem(
            text = {
                Text(
                    "全部联系人 (${totalCount.value})",
                    color = LightThemeColors.OnSurface
                )
            },
            onClick = {
                internalSelectedCategoryId.value = null
                categoryExpanded.value = false
            },
            trailingIcon = {
                if (actualSelectedCategoryId.value == null) {
                    Icon(
                        Icons.Default.Check,
                        null,
                        tint = LightThemeColors.Primary
                    )
                }
            }
        )

        // 未归类联系人
        val ungroupedCount by viewModel.ungroupedContactCount.collectAsState()
        // A count of 0 removes both the divider and the entry, so -1 cannot be picked from this
        // menu while no contact is ungrouped.
        if (ungroupedCount > 0) {
            Divider()
            DropdownMenuItem(
                text = {
                    Text(
                        "未归类 ($ungroupedCount)",
                        color = LightThemeColors.Warning
                    )
                },
                onClick = {
                    internalSelectedCategoryId.value = -1
                    categoryExpanded.value = false
                },
                trailingIcon = {
                    if (actualSelectedCategoryId.value == -1) {
                        Icon(
                            Icons.Default.Check,
                            null,
                            tint = LightThemeColors.Warning
                        )
                    }
                }
            )
        }

        // This divider is drawn unconditionally, so it also appears when categories is empty and
        // no category entry follows it.
        Divider()

        // 用户分组
        categories.value.forEach { category ->
            val countsFlow = remember(category.id) { viewModel.categoryContactCounts }
            val counts by countsFlow.collectAsState()
            // A category missing from the map shows 0; for example, counts = {3: 5} gives 5 for id
            // 3 and 0 for id 4.
            val count = counts[category.id] ?: 0
            DropdownMenuItem(
                text = { Text("${category.name} ($count)") },
                onClick = {
                    internalSelectedCategoryId.value = category.id
                    categoryExpanded.value = false
                },
                leadingIcon = {
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(
                                try {
                                    // A null color throws at !!, and a string that toColorInt
                                    // cannot parse throws too. Both land in the catch, so
                                    // "#FF0000" draws red while null or "abc" draws gray.
                                    Color(category.color!!.toColorInt())
                                } catch (e: Exception) {
                                    Color.Gray
                                }
                            )
                    )
                },
                trailingIcon = {
                    if (actualSelectedCategoryId.value == category.id) {
                        Icon(
                            Icons.Default.Check,
                            null,
                            tint = LightThemeColors.Primary
                        )
                    }
                }
            )
        }

        // 分组管理入口
        if (categories.value.isNotEmpty()) {
            Divider()
            // This entry changes no selection: it closes the menu first and then hands control to
            // onCategoriesClick.
            DropdownMenuItem(
                text = {
                    Text(
                        "分组管理",
                        color = LightThemeColors.Primary
                    )
                },
                onClick = {
                    categoryExpanded.value = false
                    onCategoriesClick()
                }
            )
        }
    }
}
