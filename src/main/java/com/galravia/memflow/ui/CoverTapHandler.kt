/*
 * Handles pointer input on a card cover. A double tap starts a press-then-release indication on
 * the given interaction source, launched in the caller's scope. It then sets the reveal flag to
 * true and the inline edit flag to false.
 */
package com.galravia.memflow.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

internal class CoverTapHandler(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val source: MutableInteractionSource,
    private val revealAnswer: MutableState<Boolean>,
    private val inlineEditMode: MutableState<Boolean>
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        // A double tap plays a short press indication on the cover and reveals the answer.
        detectTapGestures(onDoubleTap = { offset ->
            val press = PressInteraction.Press(offset)
            scope.launch { emitPressThenRelease(source, press) }
            revealAnswer.value = true
            inlineEditMode.value = false
        })
    }
}
