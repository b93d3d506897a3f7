/*
 * Adapts the picker's result into a plain function of a nullable Uri. It hands that Uri, along
 * with the screen's context, scope and three shared states, to onFilePicked.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Result callback of the file picker; forwards the picked document to [onFilePicked]. */
internal class CsvFilePickerCallback(
    private val context: Context,
    private val scope: CoroutineScope,
    private val selectedFileUri: MutableState<Uri?>,
    private val fileName: MutableState<String>,
    private val isImporting: MutableState<Boolean>,
    ) : Function1<Uri?, Unit> {

    /**
     * The uri is null when the picker returns nothing. It is passed on unchanged, so onFilePicked
     * receives the null case too.
     */
    override fun invoke(uri: Uri?) {
        onFilePicked(context,
            scope,
            selectedFileUri,
            fileName,
            isImporting,
            uri)
    }
}
