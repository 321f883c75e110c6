package com.galravia.memflow.ui

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.galravia.memflow.ai.AiCardDraft
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.ai.AiConversationResult
import com.galravia.memflow.data.ImageAssetResolver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One turn with the AI on the create screen: the action goes into the conversation, the reply
 * follows it. With autoApply the returned draft fills the fields when it carries a title or an
 * answer; forceAutoApply fills them whatever comes back and opens the edit step.
 */
internal suspend fun runDesktopAiAction(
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
    helperNote: MutableState<String>,
    action: String,
    autoApply: Boolean,
    forceAutoApply: Boolean,
    pendingNote: String
) {
    isGenerating.value = true
    helperNote.value = pendingNote
    try {
        // No draft yet is sent as an empty one.
        val currentDraft = currentDraftOrNull(
            title.value,
            cueQuestion.value,
            answer.value,
            summary.value,
            pitfall.value,
            quizQuestion.value,
            tags.value
        ) ?: AiCardDraft(title = "", cueQuestion = "", answer = "", summary = "")
        // The history passed on already ends with this action; on failure it stays without a reply.
        conversation += ConversationBubble(role = "user", content = action)
        val result = onConverse(
            action,
            rawInput.value,
            imageUri.value,
            currentDraft,
            conversation.map { AiConversationMessage(role = it.role, content = it.content) }
        )
        conversation += ConversationBubble(role = "assistant", content = result.reply)
        val draft = result.draft
        if (forceAutoApply || (autoApply && (draft.title.isNotBlank() || draft.answer.isNotBlank()))) {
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
            if (forceAutoApply) desktopStep.value = DesktopCreateStep.Edit
            helperNote.value = draft.helperNote ?: "AI 已更新草稿。"
        } else {
            helperNote.value = "AI 已回复。"
        }
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        helperNote.value = formatCreateError("AI 对话失败", error)
    } finally {
        isGenerating.value = false
    }
}

// Tags are joined with full-width commas, which the save helpers split on again.
internal fun applyDraftToState(
    draft: AiCardDraft,
    setTitle: (String) -> Unit,
    setCueQuestion: (String) -> Unit,
    setAnswer: (String) -> Unit,
    setSummary: (String) -> Unit,
    setPitfall: (String) -> Unit,
    setQuizQuestion: (String) -> Unit,
    setTags: (String) -> Unit
) {
    setTitle(draft.title)
    setCueQuestion(draft.cueQuestion)
    setAnswer(draft.answer)
    setSummary(draft.summary)
    setPitfall(draft.pitfall)
    setQuizQuestion(draft.quizQuestion)
    setTags(draft.tags.joinToString("，"))
}

/**
 * The fields as a draft, or null while all of them are blank.
 */
internal fun currentDraftOrNull(
    title: String,
    cueQuestion: String,
    answer: String,
    summary: String,
    pitfall: String,
    quizQuestion: String,
    tags: String
): AiCardDraft? {
    if (listOf(title, cueQuestion, answer, summary, pitfall, quizQuestion, tags).all { it.isBlank() }) return null
    return AiCardDraft(
        title = title,
        cueQuestion = cueQuestion,
        answer = answer,
        summary = summary,
        pitfall = pitfall,
        quizQuestion = quizQuestion,
        tags = tags.split("，", ",", " ").map { it.trim() }.filter { it.isNotBlank() }
    )
}

internal fun formatCreateError(action: String, error: Throwable): String =
    "$action：${error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName}"

/**
 * The card's source: the material, then the conversation with the AI below its own heading.
 */
internal fun buildCreateSourceText(rawInput: String, conversation: List<ConversationBubble>): String {
    val talk = conversation.joinToString("\n\n") { bubble ->
        (if (bubble.role == "user") "我：" else "AI：") + bubble.content.trim()
    }
    return listOf(rawInput.trim(), if (talk.isBlank()) "" else "## AI 对话\n\n$talk")
        .filter { it.isNotBlank() }
        .joinToString("\n\n")
}

/**
 * The image as a data URL for the vision model, or null when there is no readable image.
 */
internal suspend fun buildImageDataUrl(context: Context, imageUri: String?): String? = withContext(Dispatchers.IO) {
    if (imageUri.isNullOrBlank()) return@withContext null
    val bytes = ImageAssetResolver.openInputStream(context, imageUri)?.use { it.readBytes() }
        ?: return@withContext null
    "data:${ImageAssetResolver.guessMimeType(context, imageUri)};base64," +
        Base64.encodeToString(bytes, Base64.NO_WRAP)
}
