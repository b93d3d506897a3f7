package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.data.model.Category
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.viewmodel.ContactViewModel

// Options dialog for a long-pressed contact, with its delete confirmation and category dialogs.
@Composable
fun LongPressMenuDialog(
    contact: Contact,
    viewModel: ContactViewModel,
    categories: List<Category>,
    onDismiss: () -> Unit,
    onContactClick: (Int) -> Unit
) {
    // This scope is cancelled when this dialog leaves composition, so any work launched in it
    // stops when the caller stops showing the dialog.
    val coroutineScope = rememberCoroutineScope()
    // Both flags start false and reset whenever the dialog is removed and shown again, because
    // remember only keeps them across recompositions.
    val showCategoryDialog = remember { mutableStateOf(false) }
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }
    
    // This dialog stays composed while either nested dialog is open, so the nested dialog is drawn
    // on top of it rather than replacing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { optionsTitle() },
        text = {
            Column(
                modifier = Modifier,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = contact.name,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // A null phone shows no line at all, not an empty one.
                contact.phone?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.Gray
                    )
                }
                
                // 添加到分组选项
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { setCategoryDialogShown(showCategoryDialog, true) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "添加到分组",
                        tint = Color(0xFF2196F3),
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // A contact that already has a category is offered a move; one with a null
                    // categoryId is offered an add. The nested dialog's title follows the same
                    // rule.
                    Text(
                        text = if (contact.categoryId != null) "移动到分组" else "添加到分组",
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        },
        confirmButton = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // 删除按钮
                TextButton(onClick = { setDeleteDialogShown(showDeleteConfirmDialog, true) }) {
                    deleteActionLabel()
                }
                // 收藏按钮
                TextButton(onClick = {
                    viewModel.toggleFavorite(contact.id)
                    onDismiss()
                }) {
                    favoriteButtonLabel(contact)
                }
            }
        }
    )
    
    // 删除确认对话框
    if (isDeleteDialogShown(showDeleteConfirmDialog)) {
        // Confirming deletes the contact, hides this dialog, then calls onDismiss so the options
        // dialog closes too. Cancelling hides only this dialog.
        AlertDialog(
            onDismissRequest = { setDeleteDialogShown(showDeleteConfirmDialog, false) },
            title = { deleteDialogTitle() },
            text = {
                Text("确定要删除联系人 \"${contact.name}\" 吗？")
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.deleteContact(contact)
                        setDeleteDialogShown(showDeleteConfirmDialog, false)
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    deleteConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { setDeleteDialogShown(showDeleteConfirmDialog, false) }) {
                    cancelLabel()
                }
            }
        )
    }
    
    // 分组选择对话框
    if (isCategoryDialogShown(showCategoryDialog)) {
        // The list gets both the flag and onDismiss, so it can close just this dialog or the whole
        // menu. The confirm button here only hides this dialog and leaves the options dialog open.
        AlertDialog(
            onDismissRequest = { setCategoryDialogShown(showCategoryDialog, false) },
            title = { Text(if (contact.categoryId != null) "移动到分组" else "添加到分组") },
            text = {
                categoryListContent(
                    coroutineScope = coroutineScope,
                    contact = contact,
                    viewModel = viewModel,
                    onDismiss = onDismiss,
                    categories = categories,
                    showCategoryDialog = showCategoryDialog
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    setCategoryDialogShown(showCategoryDialog, false)
                }) {
                    categoryConfirmLabel()
                }
            }
        )
    }
}
