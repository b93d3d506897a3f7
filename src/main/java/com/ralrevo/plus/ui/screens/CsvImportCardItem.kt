/*
 * Renders the column-mapping card of a CSV import screen, where the user picks which CSV header
 * feeds each contact field. The caller passes in shared Compose state holders. The card reads the
 * header list and the current mapping from them, and writes the user's choices back into them, so
 * the caller sees each pick on its next recomposition. Six dropdowns cover name, phone, remark,
 * address, company and position, and all of them share one state that records which menu is open.
 * Only the name dropdown also exposes a prefix setting, which it opens by raising a dialog flag
 * held by the caller.
 */
package com.ralrevo.plus.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.utils.CsvImporter

/**
 * Each constructor argument is a MutableState owned by the caller, so this item keeps no state of
 * its own, and a new instance over the same holders draws the same card. csvHeaders supplies the
 * option list for every dropdown, so all six choose among the same header positions. columnMapping
 * is replaced as a whole on each selection rather than mutated in place, which is what lets the
 * state holder register the change. expandedMappingMenu is one nullable Int shared by all six
 * menus, and each dropdown writes to it through onExpandedChange. This card only ever sets
 * showPrefixDialog to true and never resets it to false.
 */
internal class CsvImportCardItem(
    private val csvHeaders: MutableState<List<String>>,
    private val columnMapping: MutableState<CsvImporter.CsvColumnMapping>,
    private val expandedMappingMenu: MutableState<Int?>,
    private val namePrefix: MutableState<String>,
    private val showPrefixDialog: MutableState<Boolean>
) {
    /**
     * Builds a Card holding a title and six MappingDropdown calls, separated by 8 dp spacers. Each
     * onSelect copies the current mapping with exactly one field changed. For example, picking
     * header 3 for phone turns a mapping with phoneColumn 1 into a new mapping with phoneColumn 3,
     * and every other column keeps its value. Each dropdown receives the one shared expanded value
     * together with its own menuIndex, from 0 to 5, so the indices differ between menus. The phone
     * log runs before the update and so prints the previous phone column, while the name log
     * prints the newly chosen index. Labels ending in * mark the two required fields, and the
     * other four are labelled optional.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit = Card(
        modifier = Modifier.fillMaxWidth(),
        content = {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = {
                    Text(
                        text = "列映射配置",
                        modifier = Modifier.padding(bottom = 12.dp),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    MappingDropdown(
                        label = "姓名/公司名称 *",
                        items = csvHeaders.value,
                        selectedIndex = columnMapping.value.nameColumn,
                        onSelect = { selectedIndex: Int ->
                            Log.d("CsvImport", "姓名列选择: $selectedIndex")
                            columnMapping.value =
                                columnMapping.value.copy(nameColumn = selectedIndex)
                        },
                        expandedIndex = expandedMappingMenu.value,
                        menuIndex = 0,
                        onExpandedChange = { expanded: Int? ->
                            expandedMappingMenu.value = expanded
                        },
                        isNameColumn = true,
                        namePrefix = namePrefix.value,
                        onPrefixClick = { showPrefixDialog.value = true }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    MappingDropdown(
                        label = "电话/手机号 *",
                        items = csvHeaders.value,
                        selectedIndex = columnMapping.value.phoneColumn,
                        onSelect = { selectedIndex: Int ->
                            Log.d(
                                "CsvImport",
                                "电话列选择: $selectedIndex, 当前映射: name=${columnMapping.value.nameColumn}, phone=${columnMapping.value.phoneColumn}"
                            )
                            columnMapping.value =
                                columnMapping.value.copy(phoneColumn = selectedIndex)
                        },
                        expandedIndex = expandedMappingMenu.value,
                        menuIndex = 1,
                        onExpandedChange = { expanded: Int? ->
                            expandedMappingMenu.value = expanded
                        }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    MappingDropdown(
                        label = "备注（可选）",
                        items = csvHeaders.value,
                        selectedIndex = columnMapping.value.remarkColumn,
                        onSelect = { selectedIndex: Int ->
                            columnMapping.value =
                                columnMapping.value.copy(remarkColumn = selectedIndex)
                        },
                        expandedIndex = expandedMappingMenu.value,
                        menuIndex = 2,
                        onExpandedChange = { expanded: Int? ->
                            expandedMappingMenu.value = expanded
                        }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    MappingDropdown(
                        label = "地址（可选）",
                        items = csvHeaders.value,
                        selectedIndex = columnMapping.value.addressColumn,
                        onSelect = { selectedIndex: Int ->
                            columnMapping.value =
                                columnMapping.value.copy(addressColumn = selectedIndex)
                        },
                        expandedIndex = expandedMappingMenu.value,
                        menuIndex = 3,
                        onExpandedChange = { expanded: Int? ->
                            expandedMappingMenu.value = expanded
                        }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    MappingDropdown(
                        label = "公司（可选）",
                        items = csvHeaders.value,
                        selectedIndex = columnMapping.value.companyColumn,
                        onSelect = { selectedIndex: Int ->
                            columnMapping.value =
                                columnMapping.value.copy(
                                    companyColumn = selectedIndex
                                )
                        },
                        expandedIndex = expandedMappingMenu.value,
                        menuIndex = 4,
                        onExpandedChange = { expanded: Int? ->
                            expandedMappingMenu.value = expanded
                        }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    MappingDropdown(
                        label = "职位（可选）",
                        items = csvHeaders.value,
                        selectedIndex = columnMapping.value.positionColumn,
                        onSelect = { selectedIndex: Int ->
                            columnMapping.value =
                                columnMapping.value.copy(
                                    positionColumn = selectedIndex
                                )
                        },
                        expandedIndex = expandedMappingMenu.value,
                        menuIndex = 5,
                        onExpandedChange = { expanded: Int? ->
                            expandedMappingMenu.value = expanded
                        }
                    )
                }
            )
        }
    )
}
