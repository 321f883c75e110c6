package com.galravia.memflow.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState

internal class ReadModeTapHandler(
    private val inlineEditMode: MutableState<Boolean>,
    private val focusedBlock: MutableState<FeedEditableBlock?>
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
    /**
     * inlineEditMode is read once per run, so turning edit mode on later does not stop a detector
     * already running.
     */
    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        // Only listens for the long press while the card is not already being edited.
        if (!inlineEditMode.value) {
            detectTapGestures(onLongPress = {
                startInlineEdit(inlineEditMode, focusedBlock)
            })
        }
    }
}
