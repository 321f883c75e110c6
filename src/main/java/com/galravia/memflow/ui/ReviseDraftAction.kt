/*
 * Handles a request to revise an existing draft. It takes the trimmed instruction and refuses a
 * blank one with a hint. It then clears the input and passes the instruction to runDesktopAiAction
 * with the same conversation, field states and callback as the generate path.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galravia.memflow.ai.AiCardDraft
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.ai.AiConversationResult

internal suspend fun reviseDraftAction(
    revisePrompt: MutableState<String>,
    helperNote: MutableState<String>,
    conversation: SnapshotStateList<ConversationBubble>,
    onConverse: suspend (String, String, String, AiCardDraft, List<AiConversationMessage>) -> AiConversationResult,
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
    desktopStep: MutableState<DesktopCreateStep>
) {
    val instruction = revisePrompt.value.trim()
    // A blank or whitespace-only instruction stops here without calling the AI or touching the
    // fields.
    if (instruction.isBlank()) {
        helperNote.value = "请先告诉 AI 你想怎么修改。"
        return
    }
    // Cleared before the AI call, while the trimmed copy in instruction is what gets sent.
    revisePrompt.value = ""
    // forceAutoApply is false here, unlike the generate path's second call, which passes true.
    runDesktopAiAction(
        conversation = conversation,
        isGenerating = isGenerating,
        rawInput = rawInput,
        imageUri = imageUri,
        title = title,
        cueQuestion = cueQuestion,
        answer = answer,
        summary = summary,
        pitfall = pitfall,
        quizQuestion = quizQuestion,
        tags = tags,
        desktopStep = desktopStep,
        helperNote = helperNote,
        action = instruction,
        autoApply = true,
        forceAutoApply = false,
        pendingNote = "AI 正在修改草稿...",
        onConverse = onConverse
    )
}
