/*
 * Draws the picker button's inner row: a 20dp add icon, an 8dp gap, then a label driven by the
 * shared selectedFileUri state.
 */
package com.ralrevo.plus.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Content of the file picker button; its label changes once a file has been chosen. */
internal class CsvImportButtonContent(
    private val selectedFileUri: MutableState<Uri?>,
    ) {

    @Composable
    operator fun invoke() {
        // No content description is given because the text label next to the icon carries the
        // meaning.
        Icon(imageVector = Icons.Default.Add, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        // selectedFileUri.value is read during composition, so setting it elsewhere recomposes
        // this text. Once a Uri is set, the label switches from the choose-file text to the
        // choose-again text.
        Text(text = if (selectedFileUri.value != null) "重新选择文件" else "选择CSV/Excel文件")
    }
}
