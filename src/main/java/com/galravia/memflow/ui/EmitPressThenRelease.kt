/*
 * Emits a press, waits 110 ms, then emits the release.
 */
package com.galravia.memflow.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.delay

suspend fun emitPressThenRelease(source: MutableInteractionSource, press: PressInteraction.Press) {
    source.emit(press)
    delay(110)
    // The release wraps the same press object, so listeners can pair the two.
    source.emit(PressInteraction.Release(press))
}
