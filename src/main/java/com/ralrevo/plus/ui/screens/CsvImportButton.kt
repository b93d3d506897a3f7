/*
 * Builds the button that reads the selected CSV file and shows a preview of its contacts before
 * any import. A click launches a coroutine in the caller's scope. It parses the file on the IO
 * dispatcher using the current column mapping and applies the optional name prefix. It then writes
 * the result into the shared preview state, which the caller owns and renders.
 */
package com.ralrevo.plus.ui.screens

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.utils.CsvImporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun LazyItemScope.CsvImportButton(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    selectedFileUri: androidx.compose.runtime.MutableState<Uri?>,
    columnMapping: androidx.compose.runtime.MutableState<CsvImporter.CsvColumnMapping>,
    namePrefix: androidx.compose.runtime.MutableState<String>,
    previewContacts: androidx.compose.runtime.MutableState<List<Contact>>,
    showPreview: androidx.compose.runtime.MutableState<Boolean>,
    isImporting: androidx.compose.runtime.MutableState<Boolean>
) {
    // The click handler is remembered keyed on scope and context. It reads each state's value only
    // when clicked, so it always uses the mapping and prefix current at that moment.
    OutlinedButton(
        onClick = remember(scope, context) {
            {
                scope.launch {
                    try {
                        // With no file selected the click does nothing: no error is shown and the
                        // earlier preview stays as it was.
                        selectedFileUri.value?.let { uri ->
                            val contacts = withContext(Dispatchers.IO) {
                                CsvImporter.readCsvContacts(context, uri, columnMapping.value)
                            }
                            
                            // 应用姓名前缀
                            val modifiedContacts = if (namePrefix.value.isNotEmpty()) {
                                // Each contact is copied with the prefix put in front of its name,
                                // so prefix "A-" and name "Li" give "A-Li"; an empty prefix skips
                                // the copy.
                                contacts.map { it.copy(name = namePrefix.value + it.name) }
                            } else {
                                contacts
                            }
                            
                            // The list is assigned before the preview flag is set, so the preview
                            // is shown with the new contacts already in place.
                            previewContacts.value = modifiedContacts
                            showPreview.value = true
                        }
                    } catch (e: Exception) {
                        // Any exception from parsing or renaming ends up here and is shown as a
                        // long toast with its message. The preview state is left unchanged.
                        Toast.makeText(context, "预览失败: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isImporting.value
    ) {
        // The button is disabled while an import is running.
        Text("预览数据")
    }
}
