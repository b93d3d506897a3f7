/*
 * Provides the top-bar back icon button of the category management screen, which forwards its
 * click straight to onBack.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ManageCategoriesBackButton(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The content description gives screen readers a label for the back icon.
            Icon(Icons.Default.ArrowBack, contentDescription = "返回")
        }
    }
}
