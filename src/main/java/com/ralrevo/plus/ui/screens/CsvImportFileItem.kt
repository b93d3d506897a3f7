/*
 * Builds the file selection section: a full-width button that opens the system document picker,
 * and a confirmation row shown only while selectedFileUri holds a Uri. The same selectedFileUri
 * state is handed to CsvImportButtonContent, so the label and the confirmation row change
 * together. The button is disabled whenever isImporting is true.
 */
package com.ralrevo.plus.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** List item with the file picker button and, once a file is chosen, a confirmation row. */
internal class CsvImportFileItem(
    private val fileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val isImporting: MutableState<Boolean>,
    private val selectedFileUri: MutableState<Uri?>,
    ) {

    @Composable
    operator fun invoke() {
        val onClick = remember(fileLauncher) {
            { fileLauncher.launch(arrayOf("*/*")) }
        }
        // A new content object is created on each composition; it only holds the state reference.
        val buttonContent = CsvImportButtonContent(selectedFileUri)
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = !isImporting.value) {
            buttonContent()
        }
        // Reading the state here recomposes the item when the Uri changes; while it is null,
        // nothing is drawn below the button.
        if (selectedFileUri.value != null) {
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFF4CAF50))
                Spacer(Modifier.width(8.dp))
                Text(text = "已选择文件", color = Color(0xFF4CAF50), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
