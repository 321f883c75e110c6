/*
 * Turns the create screen's editable state into an AiCardDraft and hands it, with source text,
 * image, folder and author, to the caller's save callback. On success it clears the inputs and
 * conversation, returns to the Folder step, then calls onSaved. On failure it keeps the inputs and
 * shows the error in the helper note. isSaving stays true for the whole call.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galravia.memflow.ai.AiCardDraft

internal suspend fun saveCreateScreenDraft(
    onSave: suspend (AiCardDraft, String, String?, String, String) -> Unit,
    conversation: SnapshotStateList<ConversationBubble>,
    folders: List<String>,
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
    imageUri: MutableState<String>,
    folder: MutableState<String>,
    createdBy: MutableState<String>,
    helperNote: MutableState<String>,
    assistantPrompt: MutableState<String>,
    revisePrompt: MutableState<String>,
    newFolderName: MutableState<String>,
    desktopStep: MutableState<DesktopCreateStep>
) {
    // This is set before the try so the finally block clears it on success and failure alike.
    isSaving.value = true
    try {
        // Empty pieces from adjacent separators are dropped, so "a，, b" gives the tags a and b.
        val draft = AiCardDraft(
            title = title.value,
            cueQuestion = cueQuestion.value,
            answer = answer.value,
            summary = summary.value,
            pitfall = pitfall.value,
            quizQuestion = quizQuestion.value,
            // Tags may be separated by full-width commas, commas or spaces
            tags = tags.value.split("，", ",", " ").map { it.trim() }.filter { it.isNotBlank() }
        )
        onSave(
            draft,
            buildCreateSourceText(rawInput.value, conversation),
            imageUri.value,
            folder.value,
            createdBy.value
        )
        // The reset runs only after onSave returns normally, so a failed save keeps everything the
        // user typed.
        rawInput.value = ""
        title.value = ""
        cueQuestion.value = ""
        answer.value = ""
        summary.value = ""
        pitfall.value = ""
        quizQuestion.value = ""
        tags.value = ""
        createdBy.value = ""
        // The folder resets to the first entry, or to empty when there are no folders.
        folder.value = folders.firstOrNull().orEmpty()
        imageUri.value = ""
        helperNote.value = ""
        assistantPrompt.value = ""
        revisePrompt.value = ""
        newFolderName.value = ""
        conversation.clear()
        desktopStep.value = DesktopCreateStep.Folder
        onSaved()
    } catch (error: Exception) {
        // The message is built from a fixed prefix and the caught error.
        helperNote.value = formatCreateError("保存失败", error)
    } finally {
        isSaving.value = false
    }
}
