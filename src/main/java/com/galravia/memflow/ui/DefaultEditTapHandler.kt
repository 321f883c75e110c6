/*
 * Turns a long press into a call to startInlineEdit with no block argument. Both shared states are
 * handed straight to that function.
 */
package com.galravia.memflow.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState

internal class DefaultEditTapHandler(
    private val inlineEditMode: MutableState<Boolean>,
    private val focusedBlock: MutableState<FeedEditableBlock?>
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        detectTapGestures(onLongPress = {
            startInlineEdit(inlineEditMode, focusedBlock)
        })
    }
}
