package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState

/**
 * Turns on inline editing; a null block leaves every field without focus.
 */
internal fun startInlineEdit(
    inlineEditMode: MutableState<Boolean>,
    focusedBlock: MutableState<FeedEditableBlock?>,
    block: FeedEditableBlock? = null
) {
    focusedBlock.value = block
    inlineEditMode.value = true
}
