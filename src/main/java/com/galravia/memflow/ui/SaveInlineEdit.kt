/*
 * Commits an inline edit. It sets the saving flag and drops input focus, copies the card with the
 * four edited texts, and waits for onEditCard. It then clears the saving and edit flags.
 */
package com.galravia.memflow.ui

import android.view.View
import androidx.compose.runtime.MutableState
import com.galravia.memflow.data.MemoryCard

internal suspend fun saveInlineEdit(
    rootView: View,
    onEditCard: suspend (MemoryCard) -> Unit,
    card: MemoryCard,
    isSavingInlineEdit: MutableState<Boolean>,
    focusedBlock: MutableState<FeedEditableBlock?>,
    editCueQuestion: MutableState<String>,
    editAnswer: MutableState<String>,
    editSummary: MutableState<String>,
    editPitfall: MutableState<String>,
    inlineEditMode: MutableState<Boolean>
) {
    isSavingInlineEdit.value = true
    clearCurrentInputFocus(rootView)
    focusedBlock.value = null
    // Only the cue question, answer, summary and pitfall are replaced; every other property of
    // card keeps its value in the copy.
    onEditCard(
        card.copy(
            cueQuestion = editCueQuestion.value,
            answer = editAnswer.value,
            summary = editSummary.value,
            pitfall = editPitfall.value
        )
    )
    isSavingInlineEdit.value = false
    inlineEditMode.value = false
}
