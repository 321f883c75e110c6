/*
 * Runs a one-shot draft generation from the raw input and image, writes the returned draft into
 * every card field state and moves the flow to the Core step. isGenerating is held true for the
 * duration and cleared in finally. Failures other than cancellation only update helperNote.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import com.galravia.memflow.ai.AiCardDraft
import kotlinx.coroutines.CancellationException

internal suspend fun generateCardAction(
    onGenerate: suspend (rawInput: String, imageUri: String) -> AiCardDraft,
    isGenerating: MutableState<Boolean>,
    rawInput: MutableState<String>,
    imageUri: MutableState<String>,
    title: MutableState<String>,
    cueQuestion: MutableState<String>,
    answer: MutableState<String>,
    summary: MutableState<String>,
    pitfall: MutableState<String>,
    quizQuestion: MutableState<String>,
    tags: MutableState<String>,
    helperNote: MutableState<String>,
    step: MutableState<CreateStep>
) {
    isGenerating.value = true
    try {
        val draft = onGenerate(rawInput.value, imageUri.value)
        applyDraftToState(
            draft,
            { title.value = it },
            { cueQuestion.value = it },
            { answer.value = it },
            { summary.value = it },
            { pitfall.value = it },
            { quizQuestion.value = it },
            { tags.value = it }
        )
        // The draft's own helperNote takes priority; the fixed fallback text is shown only when it
        // is null.
        helperNote.value = draft.helperNote ?: "AI 已经先生成了一版草稿。"
        step.value = CreateStep.Core
    } catch (exception: Exception) {
        // Cancellation is rethrown so the coroutine stops rather than reporting an error note.
        if (exception is CancellationException) throw exception
        helperNote.value = formatCreateError("AI 生成失败", exception)
    } finally {
        isGenerating.value = false
    }
}
