package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 提取 DropdownMenu 内容
 *
 * Every item first sets showMoreMenu to false so the menu closes before its action runs.
 * onEdit receives a callback that increments refreshCounter, which is meant to refresh the
 * page once editing returns. Delete and add-schedule only raise flags; their dialogs belong to
 * whoever observes those states.
 */
@Composable
internal fun ColumnScope.MoreMenuItems(
    onEdit: (() -> Unit) -> Unit,
    onBack: () -> Unit,
    onNavigateToContacts: () -> Unit,
    showMoreMenu: MutableState<Boolean>,
    refreshCounter: MutableState<Int>,
    showDeleteConfirm: MutableState<Boolean>,
    showAddFollowUpDialog: MutableState<Boolean>,
) {
        // 编辑
        DropdownMenuItem(
            text = { Text("编辑") },
            onClick = {
                showMoreMenu.value = false
                onEdit {
                    // 编辑返回后刷新页面
                    refreshCounter.value++
                }
            }
        )

        // 删除
        DropdownMenuItem(
            text = { Text("删除") },
            onClick = {
                showMoreMenu.value = false
                showDeleteConfirm.value = true
            }
        )

        // 添加日程
        DropdownMenuItem(
            text = { Text("添加日程") },
            onClick = {
                showMoreMenu.value = false
                showAddFollowUpDialog.value = true
            }
        )
        // Separates actions on this note from the two navigation items below.
        Divider()

        // 返回
        DropdownMenuItem(
            text = { Text("返回主页") },
            onClick = {
                showMoreMenu.value = false
                onBack()
            }
        )

        // 返回联系人
        DropdownMenuItem(
            text = { Text("返回联系人") },
            onClick = {
                showMoreMenu.value = false
                onNavigateToContacts()
            }
        )
    }
