/*
 * Handles the generate-draft request for the desktop card editor. It first checks that there is
 * some input, then switches to the Edit step. When the conversation has user messages or the raw
 * input is empty, it goes through runDesktopAiAction: first with the typed prompt, then with a
 * fixed request for a full card. Otherwise it calls onGenerate directly on the raw input and
 * image. Every parameter is Compose state shared with the UI and is written in place.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galravia.memflow.ai.AiCardDraft
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.ai.AiConversationResult
import kotlinx.coroutines.CancellationException

internal suspend fun generateDraftAction(
    conversation: SnapshotStateList<ConversationBubble>,
    onGenerate: suspend (String, String) -> AiCardDraft,
    assistantPrompt: MutableState<String>,
    rawInput: MutableState<String>,
    helperNote: MutableState<String>,
    desktopStep: MutableState<DesktopCreateStep>,
    onConverse: suspend (String, String, String, AiCardDraft, List<AiConversationMessage>) -> AiConversationResult,
    isGenerating: MutableState<Boolean>,
    imageUri: MutableState<String>,
    title: MutableState<String>,
    cueQuestion: MutableState<String>,
    answer: MutableState<String>,
    summary: MutableState<String>,
    pitfall: MutableState<String>,
    quizQuestion: MutableState<String>,
    tags: MutableState<String>
) {
    val userIntent = assistantPrompt.value.trim()
    // This value is taken before any AI call; the later branch checks the conversation again
    // instead of reusing it.
    val hasConversation = conversation.any { it.role == "user" }
    
    // Stops with a hint only when all three sources are empty, for example no user bubble, a
    // prompt of only spaces and empty raw input.
    if (!hasConversation && userIntent.isBlank() && rawInput.value.isBlank()) {
        helperNote.value = "请先和 AI 聊一聊你的想法。"
        return
    }

    desktopStep.value = DesktopCreateStep.Edit
    // Cleared after its trimmed copy is kept in userIntent, so the input box empties while that
    // copy is still what gets sent.
    assistantPrompt.value = ""
    
    // If the user clicked the button and there's intent, first run a conversation to distill/ask
    if (userIntent.isNotBlank()) {
        // Runs only when a prompt was typed; forceAutoApply is false here and true in the
        // follow-up call below.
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
            action = userIntent,
            autoApply = true,
            forceAutoApply = false,
            pendingNote = "AI 正在理解你的需求...",
            onConverse = onConverse
        )
    }
    
    // With a conversation (or no raw input), force the assistant to turn it into an edit draft;
    // the conversation history holds the context needed
    if (conversation.any { it.role == "user" } || rawInput.value.isBlank()) {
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
            action = "请根据我们刚才的讨论，生成一张完整的知识卡草稿。",
            autoApply = true,
            forceAutoApply = true,
            pendingNote = "AI 正在生成草稿...",
            onConverse = onConverse
        )
        // Returning here means onGenerate is reached only when there is no user message and the
        // raw input is non-blank.
        return
    }

    isGenerating.value = true
    try {
        // Fallback for direct generation (no conversation)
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
        // The draft's own note wins; the default text is used only when it is null.
        helperNote.value = draft.helperNote ?: "草稿已生成。"
        desktopStep.value = DesktopCreateStep.Edit
    } catch (error: Exception) {
        // Rethrown so coroutine cancellation propagates instead of being shown as a failed draft.
        if (error is CancellationException) throw error
        helperNote.value = formatCreateError("生成草稿失败", error)
    } finally {
        // Runs on success, failure and cancellation, so the busy flag never stays set after this
        // path.
        isGenerating.value = false
    }
}
