/*
 * Supplies the top bar's action row: a bold blue text button that calls onNavigateToReading, and a
 * round overflow button that opens a drop-down menu. The menu opens and closes through the shared
 * showMoreMenu state: a tap sets it true and a dismiss request sets it false. The menu items get
 * that same state, along with the edit, back and contacts callbacks and the refresh-counter,
 * delete-confirm and follow-up dialog states.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Declared on RowScope, so it can only be called where a row scope is the receiver, such as
 * TopAppBar's actions slot.
 */
@Composable
internal fun RowScope.TopBarActions(
    onNavigateToReading: () -> Unit,
    showMoreMenu: MutableState<Boolean>,
    onEdit: (() -> Unit) -> Unit,
    onBack: () -> Unit,
    onNavigateToContacts: () -> Unit,
    refreshCounter: MutableState<Int>,
    showDeleteConfirm: MutableState<Boolean>,
    showAddFollowUpDialog: MutableState<Boolean>
) {
    // 阅模式入口按钮
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onNavigateToReading)
            .padding(horizontal = 5.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = "阅",
            color = Color(0xFF2196F3),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }
    // 更多操作菜单
    Box {
        // The outer Box holds the button and the menu together, so the DropdownMenu opens next to
        // the overflow button.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .clickable { showMoreMenu.value = true },
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.MoreVert, contentDescription = "更多", modifier = Modifier.size(22.dp))
        }
        // Shown only while showMoreMenu is true. Tapping outside it or pressing back fires
        // onDismissRequest.
        DropdownMenu(
            expanded = showMoreMenu.value,
            onDismissRequest = { showMoreMenu.value = false }
        ) {
            MoreMenuItems(onEdit, onBack, onNavigateToContacts, showMoreMenu, refreshCounter, showDeleteConfirm, showAddFollowUpDialog)
        }
    }
}
