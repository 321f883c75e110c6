/*
 * Runs one chat turn that rewrites the card draft held in the editor's field states. It snapshots
 * those fields as the current draft and appends the user's message to the shared conversation
 * list. It then passes the message, raw input, image and full history to onConverse. The returned
 * draft overwrites every field, and the reply is appended as an assistant bubble. isGenerating
 * stays true for the whole call and is reset in finally.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galravia.memflow.ai.AiCardDraft
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.ai.AiConversationResult
import kotlinx.coroutines.CancellationException

internal suspend fun converseCardAction(
    conversation: SnapshotStateList<ConversationBubble>,
    onConverse: suspend (
        message: String,
        rawInput: String,
        imageUri: String,
        currentDraft: AiCardDraft?,
        conversationHistory: List<AiConversationMessage>
    ) -> AiConversationResult,
    isGenerating: MutableState<Boolean>,
    title: MutableState<String>,
    cueQuestion: MutableState<String>,
    answer: MutableState<String>,
    summary: MutableState<String>,
    pitfall: MutableState<String>,
    quizQuestion: MutableState<String>,
    tags: MutableState<String>,
    assistantPrompt: MutableState<String>,
    rawInput: MutableState<String>,
    imageUri: MutableState<String>,
    helperNote: MutableState<String>,
    step: MutableState<CreateStep>
) {
    isGenerating.value = true
    try {
        val currentDraft = currentDraftOrNull(
            title.value,
            cueQuestion.value,
            answer.value,
            summary.value,
            pitfall.value,
            quizQuestion.value,
            tags.value
        )
        // A blank prompt is replaced by a fixed default request, so a turn can be sent with only
        // the raw material.
        val message = assistantPrompt.value.ifBlank {
            "请根据现有素材生成一张适合碎片记忆的知识卡。"
        }
        // The user bubble is added before the call, so the history mapped below already ends with
        // this message. It stays in the list even if the call fails, leaving no matching assistant
        // reply.
        conversation += ConversationBubble(role = "user", content = message)
        val result = onConverse(
            message,
            rawInput.value,
            imageUri.value,
            currentDraft,
            conversation.map { AiConversationMessage(role = it.role, content = it.content) }
        )
        applyDraftToState(
            result.draft,
            { title.value = it },
            { cueQuestion.value = it },
            { answer.value = it },
            { summary.value = it },
            { pitfall.value = it },
            { quizQuestion.value = it },
            { tags.value = it }
        )
        conversation += ConversationBubble(role = "assistant", content = result.reply)
        assistantPrompt.value = ""
        helperNote.value = "AI 已按你的意图重写卡片。"
        step.value = CreateStep.Core
    } catch (exception: Exception) {
        // Cancellation is rethrown so coroutine cancellation propagates instead of being shown as
        // a failure note.
        if (exception is CancellationException) throw exception
        helperNote.value = formatCreateError("AI 对话失败", exception)
    } finally {
        isGenerating.value = false
    }
}
