/*
 * Turns a long press on the summary area into a call to startInlineEdit with the Summary block,
 * passing along the shared edit flag and focused-block state.
 */
package com.galravia.memflow.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState

internal class SummaryTapHandler(
    private val inlineEditMode: MutableState<Boolean>,
    private val focusedBlock: MutableState<FeedEditableBlock?>
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {
        detectTapGestures(onLongPress = {
            startInlineEdit(inlineEditMode, focusedBlock, FeedEditableBlock.Summary)
        })
    }
}
