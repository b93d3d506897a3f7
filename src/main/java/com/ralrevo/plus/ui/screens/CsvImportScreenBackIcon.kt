/*
 * Renders the top bar's back arrow as an icon button that calls the supplied onBack lambda when
 * tapped.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Navigation icon of the top bar that leaves the import screen. */
internal class CsvImportScreenBackIcon(
    private val onBack: () -> Unit,
    ) {

    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips in right-to-left layouts; no content description is
            // set.
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
