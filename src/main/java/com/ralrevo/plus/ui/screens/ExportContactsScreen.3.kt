/*
 * Reads the current value out of a Compose State or writes a new one into a MutableState, and
 * draws a rounded tile in a row that shows an icon, a title and a description. Each getter returns
 * what the holder contains at call time, so calling it during composition makes that composition
 * read the state. Each setter replaces the whole value rather than changing it in place. The tile
 * takes its enabled and disabled look from a single alpha value, so every coloured part fades
 * together.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Accessors for the state holders of the export contacts screen.

private fun exportContactsScreenLambda0(state: androidx.compose.runtime.State<List<com.ralrevo.plus.data.model.Contact>>): List<com.ralrevo.plus.data.model.Contact> {
    return state.value
}

 fun exportContactsScreenLambda1(state: androidx.compose.runtime.State<Int>): Int {
    return state.value
}

 fun exportContactsScreenLambda2(state: androidx.compose.runtime.State<List<com.ralrevo.plus.data.model.Category>>): List<com.ralrevo.plus.data.model.Category> {
    return state.value
}

 /**
  * The keys are nullable, so null is a valid key separate from every Int key.
  */
 fun exportContactsScreenLambda3(state: androidx.compose.runtime.State<Map<Int?, Int>>): Map<Int?, Int> {
    return state.value
}

private fun exportContactsScreenLambda4(state: androidx.compose.runtime.State<Int>): Int {
    return state.value
}

private fun exportContactsScreenLambda8(state: androidx.compose.runtime.MutableState<String>, s: String) {
    state.value = s
}

 fun exportContactsScreenLambda11(state: androidx.compose.runtime.MutableState<Int?>, it: Int?) {
    state.value = it
}

 /**
  * The set is replaced as a whole; callers hand over a finished set, and readers see it only after
  * this assignment.
  */
 fun exportContactsScreenLambda14(state: androidx.compose.runtime.MutableState<Set<Int>>, it: Set<Int>) {
    state.value = it
}

 fun exportContactsScreenLambda23(state: androidx.compose.runtime.MutableState<List<com.ralrevo.plus.data.model.Contact>>, it: List<com.ralrevo.plus.data.model.Contact>) {
    state.value = it
}

private fun exportContactsScreenLambda26(state: androidx.compose.runtime.MutableState<ConflictMode>, it: ConflictMode) {
    state.value = it
}

 fun exportContactsScreenLambda29(state: androidx.compose.runtime.MutableState<List<com.ralrevo.plus.data.model.Contact>>, it: List<com.ralrevo.plus.data.model.Contact>) {
    state.value = it
}

 fun exportContactsScreenLambda39(state: androidx.compose.runtime.MutableState<Set<Int>>, it: Set<Int>) {
    state.value = it
}

private fun exportContactsScreenLambda60(state: androidx.compose.runtime.MutableState<String>, it: String) {
    state.value = it
}

private fun exportContactsScreenLambda88(state: androidx.compose.runtime.MutableState<Int?>, it: Int?) {
    state.value = it
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.ActionMenuItem(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    title: String,
    desc: String,
    enabled: Boolean,
    color: Color,
    contentColor: Color,
    onClick: () -> Unit
) {
    // copy(alpha = ...) replaces the alpha instead of multiplying it. A colour passed in at 0.5
    // alpha is drawn at 1.0 when enabled and at 0.38 when disabled.
    val alpha = if (enabled) 1f else 0.38f
    // The height is fixed at 108dp so tiles sharing a row line up. The disabled branch still
    // attaches clickable, but with enabled = false, so taps are ignored while the modifier chain
    // keeps the same form.
    Surface(
        modifier = modifier
            .height(108.dp)
            .then(
                if (enabled) Modifier.clickable(onClick = onClick)
                else Modifier.clickable(enabled = false, onClick = onClick)
            ),
        shape = RoundedCornerShape(16.dp),
        color = color.copy(alpha = alpha)
    ) {
        // SpaceBetween keeps the icon badge at the top of the tile and pushes the text block to
        // the bottom of the padded area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Surface(
                modifier = Modifier.size(36.dp),
                shape = RoundedCornerShape(10.dp),
                color = contentColor.copy(alpha = if (enabled) 0.15f else 0.1f)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        icon,
                        contentDescription = null,
                        tint = contentColor.copy(alpha = alpha),
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha)
                )
                // The description uses the onSurfaceVariant colour with the same alpha, so it
                // stays visibly secondary to the title in both states.
                Text(
                    desc,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = alpha)
                )
            }
        }
    }
}
