/*
 * Holds the back callback in an object whose composable invoke draws an auto-mirrored back-arrow
 * button; NoteReadingScreen creates one in its top bar's navigation slot and calls it at once.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// javaClass: com.ralrevo.plus.ui.screens.NoteReadingScreenKt$NoteReadingScreen$2$2
 class NoteReadingBackButton(
    val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // onBack runs only on click.
        IconButton(onClick = { onBack() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
    }

}
