/*
 * Draws the confirm button of the merge dialog and runs the merge when it is pressed. The click
 * reads the target and source that the group card stored in shared state and asks the view model
 * to combine them. It then saves the result, deletes the source and removes it from the duplicates
 * list before closing the dialog. isProcessing is raised before the coroutine starts and cleared
 * in finally, so it blocks repeat clicks and swaps the label for a spinner.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.viewmodel.ContactViewModel
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 合并确认对话框内容
 */
internal class MergeConfirmContent(
    private val scope: CoroutineScope,
    private val viewModel: ContactViewModel,
    private val context: Context,
    private val isProcessing: MutableState<Boolean>,
    private val mergingContact: MutableState<Contact?>,
    private val mergeSource: MutableState<Contact?>,
    private val duplicates: MutableState<List<Pair<Contact, List<Contact>>>>,
    private val showMergeConfirm: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                if (isProcessing.value) return@Button
                isProcessing.value = true

                scope.launch {
                    try {
                        // Both holders must be set before the click; if either is null, the !!
                        // throws and the catch below reports it as a failed merge.
                        val mergedContact = viewModel.mergeContacts(
                            mergingContact.value!!,
                            mergeSource.value!!
                        )
                        viewModel.updateContact(mergedContact)
                        // The source is deleted only after the merged contact is saved, so an
                        // exception from the update leaves both contacts in place.
                        viewModel.deleteContact(mergeSource.value!!)

                        // 从重复列表中移除已合并的联系人
                        val updated = duplicates.value.map { (mainContact, dupList) ->
                            if (mainContact.id == mergeSource.value!!.id) {
                                // 以源联系人为主的组清空
                                mainContact to emptyList()
                            } else {
                                // 移除被合并的联系人
                                mainContact to dupList.filter { it.id != mergeSource.value!!.id }
                            }
                        }
                        // For example, groups A to [S, B] and S to [C] become A to [B]: S's own
                        // group is emptied and then dropped here.
                        duplicates.value = updated.filter { it.second.isNotEmpty() }

                        showMergeConfirm.value = false
                        Toast.makeText(context, "合并成功", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(context, "合并失败：${e.message}", Toast.LENGTH_LONG).show()
                    } finally {
                        // This runs on success and on failure alike, so the button is always
                        // re-enabled once the coroutine ends.
                        isProcessing.value = false
                    }
                }
            },
            enabled = !isProcessing.value
        ) {
            if (isProcessing.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White
                )
            } else {
                Text("确认合并")
            }
        }
    }
}
