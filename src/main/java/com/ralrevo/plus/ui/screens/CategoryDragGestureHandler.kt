/*
 * Reorders category rows by dragging after a long press. Vertical movement is summed in dp into
 * accumulatedOffset, and each time it passes half a row the row at currentIndexRef is swapped with
 * its neighbour through onSwap. The caller's start and end callbacks bracket the drag, and
 * isDraggingLocal marks it as active.
 */
package com.ralrevo.plus.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal class CategoryDragGestureHandler(
    private val onDragStart: () -> Unit,
    private val accumulatedOffset: MutableState<Float>,
    private val isDraggingLocal: MutableState<Boolean>,
    private val onDragEnd: () -> Unit,
    private val density: Density,
    private val currentIndexRef: MutableIntState,
    private val rowHeightDp: Float,
    private val totalCount: Int,
    private val onSwap: (Int, Int) -> Unit
) : suspend (PointerInputScope) -> Unit {
    /**
     * currentIndexRef is read but never set when a drag starts, so it must already hold the
     * dragged row's index.
     */
    override suspend fun invoke(scope: PointerInputScope) {
        // A cancelled drag is handled the same way as an ended one. Each pointer change is
        // consumed, and the pixel delta is divided by density to get dp.
        scope.detectDragGesturesAfterLongPress(
            onDragStart = {
                accumulatedOffset.value = 0f
                isDraggingLocal.value = true
                onDragStart()
            },
            onDragEnd = {
                accumulatedOffset.value = 0f
                isDraggingLocal.value = false
                onDragEnd()
            },
            onDragCancel = {
                accumulatedOffset.value = 0f
                isDraggingLocal.value = false
                onDragEnd()
            },
            onDrag = { change, offset ->
                change.consume()
                accumulatedOffset.value = accumulatedOffset.value + offset.y / density.density
                var index = currentIndexRef.intValue
                val halfRow = rowHeightDp / 2
                // Swap with the neighbouring row each time the drag passes half a row height
                while (accumulatedOffset.value >= halfRow && index < totalCount - 1) {
                    val next = index + 1
                    onSwap(index, next)
                    currentIndexRef.intValue = next
                    index = next
                    // Taking off a full row keeps the offset relative to the row's new slot. With
                    // rowHeightDp 56, an offset of 30 causes a swap and becomes -26, so dragging
                    // back 2 dp to -28 swaps it back.
                    accumulatedOffset.value = accumulatedOffset.value - rowHeightDp
                }
                while (accumulatedOffset.value <= -halfRow && index > 0) {
                    val next = index - 1
                    onSwap(index, next)
                    currentIndexRef.intValue = next
                    index = next
                    // At index 0 or totalCount - 1 the loops stop, but the offset keeps growing as
                    // long as the drag continues past the edge.
                    accumulatedOffset.value = accumulatedOffset.value + rowHeightDp
                }
            }
        )
    }
}
