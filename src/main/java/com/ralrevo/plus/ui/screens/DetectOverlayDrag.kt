/*
 * Maps horizontal drag position across the element to overlay opacity, updating local state and
 * OverlayUtils on every drag event.
 */
package com.ralrevo.plus.ui.screens

import android.content.Context

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.ralrevo.plus.utils.OverlayUtils

/** 横向拖动位置映射为 0.3..1.0 的悬浮窗透明度。 */
internal suspend fun PointerInputScope.detectOverlayDrag(
    context: Context,
    overlayAlpha: MutableState<Float>
) {
    detectDragGestures { change, _ ->
        val newAlpha = (0.3f + (change.position.x / size.width) * 0.7f).coerceIn(0.3f, 1.0f)
        overlayAlpha.value = newAlpha
        OverlayUtils.setOverlayAlpha(context, newAlpha)
    }
}
