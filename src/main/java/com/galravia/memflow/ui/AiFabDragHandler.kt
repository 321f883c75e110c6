/*
 * Moves the AI floating button by adding each drag delta to the two shared offset states that the
 * caller reads to position it.
 */
package com.galravia.memflow.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * AI FAB 拖拽手势回调，按拖动量移动按钮偏移。
 */
class AiFabDragHandler(
    private val aiFabOffsetX: MutableFloatState,
    private val aiFabOffsetY: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each drag change is consumed before the offsets move, so other pointer handlers do not
        // also react to the same movement.
        detectDragGestures { change, dragAmount ->
            change.consume()
            // X and Y update independently. For example, an offset of 100 with a drag of x = -30
            // becomes 70.
            aiFabOffsetX.floatValue = aiFabOffsetX.floatValue + dragAmount.x
            aiFabOffsetY.floatValue = aiFabOffsetY.floatValue + dragAmount.y
        }
    }
}
