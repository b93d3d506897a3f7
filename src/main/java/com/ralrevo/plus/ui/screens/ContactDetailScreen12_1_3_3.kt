package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 更多菜单中的菜单项，点击后先关闭菜单 */
@Composable
internal fun ColumnScope.ContactDetailMenuItems(
    onEditClick: () -> Unit,
    onContactListClick: () -> Unit,
    onNotebookClick: () -> Unit,
    showMenu: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>
) {
    // Each item closes the menu before acting. Every click lambda is remembered, and it is rebuilt
    // only when its keyed callback changes.
    DropdownMenuItem(text = ComposableSingletonsContactDetailScreen.lambda3, onClick = remember(onEditClick) {
        {
            setShowMenu(showMenu, false)
            onEditClick()
        }
    }, leadingIcon = ComposableSingletonsContactDetailScreen.lambda4)
    // Delete calls no callback; it only opens the confirmation dialog, so it needs no remember
    // key.
    DropdownMenuItem(text = ComposableSingletonsContactDetailScreen.lambda5, onClick = remember {
        {
            setShowMenu(showMenu, false)
            setShowDeleteDialog(showDeleteDialog, true)
        }
    }, leadingIcon = ComposableSingletonsContactDetailScreen.lambda6)
    Divider()
    DropdownMenuItem(text = ComposableSingletonsContactDetailScreen.lambda7, onClick = remember(onContactListClick) {
        {
            setShowMenu(showMenu, false)
            onContactListClick()
        }
    }, leadingIcon = ComposableSingletonsContactDetailScreen.lambda8)
    DropdownMenuItem(text = ComposableSingletonsContactDetailScreen.lambda9, onClick = remember(onNotebookClick) {
        {
            setShowMenu(showMenu, false)
            onNotebookClick()
        }
    }, leadingIcon = ComposableSingletonsContactDetailScreen.lambda10)
}
