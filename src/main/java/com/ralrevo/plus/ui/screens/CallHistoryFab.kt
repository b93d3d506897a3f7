/*
 * Floating action button that opens the dial pad by setting the caller-owned showDialPad state to
 * true.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
fun CallHistoryFab(showDialPad: MutableState<Boolean>) {
    // remember keeps one lambda instance across recompositions, so FloatingActionButton gets a
    // stable onClick.
    val onClick = remember { { showDialPad.value = true } }
    FloatingActionButton(
        onClick = onClick,
        containerColor = Color(0xFF2196F3),
        contentColor = Color.White,
    ) {
        Icon(Icons.Default.Add, contentDescription = null)
    }
}
