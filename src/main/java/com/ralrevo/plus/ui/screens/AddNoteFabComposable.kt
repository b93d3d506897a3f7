package com.ralrevo.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ralrevo.plus.data.model.Note
import com.ralrevo.plus.utils.ActivationManager

/**
 * Floating button that opens the edit dialog for a new note, unless the app is in read-only mode.
 */
@Composable
internal fun AddNoteFab(
    context: Context,
    editingNoteState: MutableState<Note?>,
    tempNoteIdState: MutableState<Int?>,
    showEditDialogState: MutableState<Boolean>
) {
    // Rebuilt when the context instance changes, since the toast is shown with that context.
    val onAddClick = remember(context) {
        {
            if (ActivationManager.isReadOnlyMode) {
                Toast.makeText(context, "试用期已结束，请激活后再添加笔记", Toast.LENGTH_LONG).show()
            } else {
                // The editing note and temp id are both cleared before the dialog is shown, so it
                // opens with neither set.
                editingNoteState.value = null
                tempNoteIdState.value = null
                showEditDialogState.value = true
            }
        }
    }
    FloatingActionButton(onClick = onAddClick) {
        Icon(Icons.Default.Add, contentDescription = "添加笔记")
    }
}
