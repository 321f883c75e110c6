/*
 * Forwards the prompt typed on the create screen to runDesktopAiAction, passing the shared Compose
 * states for the conversation, card fields, step and helper note straight through so that function
 * can read and update them. The prompt is read once, and the input state is cleared before the
 * suspending call.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.galravia.memflow.ai.AiCardDraft
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.ai.AiConversationResult

/**
 * Sends the typed prompt through runDesktopAiAction with the conversation kept and autoApply (and
 * forceAutoApply) turned off.
 */
internal suspend fun runCreateScreenConverse(
    assistantPrompt: MutableState<String>,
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
    desktopStep: MutableState<DesktopCreateStep>,
    helperNote: MutableState<String>
) {
    // Reading the value before blanking it keeps the text to send; because the clear happens
    // before the suspend call, the input shows empty while the request runs, and an empty prompt
    // is still forwarded unchanged.
    val prompt = assistantPrompt.value
    assistantPrompt.value = ""
    runDesktopAiAction(
        conversation = conversation,
        onConverse = onConverse,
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
        action = prompt,
        autoApply = false,
        forceAutoApply = false,
        pendingNote = "AI 正在提取关键信息..."
    )
}
