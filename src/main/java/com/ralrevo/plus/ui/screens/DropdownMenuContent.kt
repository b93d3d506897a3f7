/*
 * Fills a caller's dropdown with four items (edit, delete, contact list and notebook), with a
 * divider before the last two. The menu flag and the delete-dialog flag are MutableStates owned by
 * the caller, which reads them to show or hide its menu and dialog. Delete only changes those
 * flags, while the other three items hand control to the caller's callbacks.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.R

/** 更多菜单中的菜单项，点击后先关闭菜单 */
@Composable
internal fun ColumnScope.DropdownMenuContent(
    onEditClick: () -> Unit,
    onContactListClick: () -> Unit,
    onNotebookClick: () -> Unit,
    showMenu: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>
) {
    // Each item closes the menu before acting. Every click lambda is remembered, and it is rebuilt
    // only when its keyed callback changes.
    DropdownMenuItem(text = { Text("编辑") }, onClick = remember(onEditClick) {
        {
            showMenu.value = false
            onEditClick()
        }
    }, leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) })
    // Delete calls no callback; it only opens the confirmation dialog, so it needs no remember
    // key.
    DropdownMenuItem(text = { Text("删除") }, onClick = remember {
        {
            // This remember has no key, so the lambda keeps the showMenu and showDeleteDialog
            // objects from the first composition; the caller must pass the same state objects
            // every time.
            showMenu.value = false
            showDeleteDialog.value = true
        }
    }, leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) })
    // Separates edit and delete from the contact list and notebook items.
    Divider()
    DropdownMenuItem(text = { Text("联系人列表") }, onClick = remember(onContactListClick) {
        {
            showMenu.value = false
            onContactListClick()
        }
    }, leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) })
    // The notebook icon comes from a drawable resource rather than from Icons, so its size is set
    // to 24.dp here.
    DropdownMenuItem(text = { Text("笔记本") }, onClick = remember(onNotebookClick) {
        {
            showMenu.value = false
            onNotebookClick()
        }
    }, leadingIcon = { Icon(painterResource(R.drawable.ic_notebook), contentDescription = null, modifier = Modifier.size(24.dp)) })
}
