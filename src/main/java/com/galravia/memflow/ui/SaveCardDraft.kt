/*
 * Builds an AiCardDraft from the editor fields and saves it. It then resets the whole form back to
 * the material step. If anything fails, the form keeps its input and shows an error note.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galravia.memflow.ai.AiCardDraft

private suspend fun saveCardDraft(
    onSave: suspend (AiCardDraft, String, String?, String, String) -> Unit,
    conversation: SnapshotStateList<ConversationBubble>,
    onSaved: suspend () -> Unit,
    isSaving: MutableState<Boolean>,
    title: MutableState<String>,
    cueQuestion: MutableState<String>,
    answer: MutableState<String>,
    summary: MutableState<String>,
    pitfall: MutableState<String>,
    quizQuestion: MutableState<String>,
    tags: MutableState<String>,
    rawInput: MutableState<String>,
    imageUri: MutableState<String?>,
    folder: MutableState<String>,
    createdBy: MutableState<String>,
    helperNote: MutableState<String?>,
    assistantPrompt: MutableState<String>,
    step: MutableState<CreateStep>
) {
    isSaving.value = true
    try {
        // Tags are split on a full-width comma, a comma or a space, and blanks are dropped: "a，b,
        // c" gives a, b, c.
        val draft = AiCardDraft(
            title = title.value,
            cueQuestion = cueQuestion.value,
            answer = answer.value,
            summary = summary.value,
            pitfall = pitfall.value,
            quizQuestion = quizQuestion.value,
            tags = tags.value.split("，", ",", " ").map(String::trim).filter(String::isNotBlank)
        )
        onSave(draft, rawInput.value, imageUri.value, folder.value, createdBy.value)
        // Fields are cleared only after onSave returns, so a throwing save leaves every input in
        // place for a retry.
        rawInput.value = ""
        title.value = ""
        cueQuestion.value = ""
        answer.value = ""
        summary.value = ""
        pitfall.value = ""
        quizQuestion.value = ""
        tags.value = ""
        folder.value = ""
        imageUri.value = null
        helperNote.value = null
        assistantPrompt.value = ""
        conversation.clear()
        step.value = CreateStep.Material
        onSaved()
    } catch (error: Exception) {
        // Any Exception from building, saving or onSaved lands here; if onSaved throws, the fields
        // already cleared stay cleared.
        helperNote.value = formatCreateError("保存失败", error)
    } finally {
        // Runs on success and failure alike, so the saving flag is always reset.
        isSaving.value = false
    }
}
