/*
 * Raises the shared dragging flag that EndDragAction later clears before saving the order.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Starts drag state.
 */
internal class StartDragAction(
    private val isDragging: MutableState<Boolean>
) {
    operator fun invoke() {
        isDragging.value = true
    }
}
