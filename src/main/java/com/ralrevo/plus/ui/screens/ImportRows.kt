/*
 * Runs the CSV import with the current mapping, category and name prefix. The known phone set is
 * passed in, and the importer's progress reports are sent into Compose state for display. It
 * returns whatever pair of contacts and strings the importer produces.
 */
package com.ralrevo.plus.ui.screens

import android.net.Uri
import com.ralrevo.plus.data.model.Contact
import com.ralrevo.plus.utils.CsvImporter
import kotlinx.coroutines.launch

internal suspend fun importRows(
    context: android.content.Context,
    uri: Uri,
    existingPhones: Set<String>,
    columnMapping: androidx.compose.runtime.MutableState<CsvImporter.CsvColumnMapping>,
    selectedCategoryId: androidx.compose.runtime.MutableState<Int?>,
    namePrefix: androidx.compose.runtime.MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    importProgress: androidx.compose.runtime.MutableState<Int>,
    importTotal: androidx.compose.runtime.MutableState<Int>
): Pair<List<Contact>, List<String>> {
    // The importer gets a new mutable copy of the phone set, so anything it adds does not change
    // the caller's set.
    return CsvImporter.importCsv(
        context = context,
        uri = uri,
        mapping = columnMapping.value,
        categoryId = selectedCategoryId.value,
        existingPhones = existingPhones.toMutableSet(),
        namePrefix = namePrefix.value
    ) { current, total ->
        scope.launch {
            // Each progress report launches a separate coroutine in the given scope. The counters
            // are therefore written on that scope's dispatcher, not on the thread that reported
            // them.
            importProgress.value = current
            importTotal.value = total
        }
    }
}
