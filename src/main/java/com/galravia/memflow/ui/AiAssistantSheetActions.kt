/*
 * Runs the AI assistant sheet's close and send actions. dismissWithAnimation hides the sheet at
 * once and calls onDismiss only after the exit delay. sendPrompt handles one turn in the given
 * scope and picks its path from keywords in the prompt: append the last AI reply to the card,
 * revise the card, or ask. Each path adds the prompt and a reply to conversation and passes the
 * whole conversation to onSaveHistory. The slow paths save once before their request and again
 * after the reply.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.data.MemoryCard
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun dismissWithAnimation(
    scope: CoroutineScope,
    isDismissing: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    onDismiss: () -> Unit
) {
    // isDismissing is set here and not cleared, so repeated taps lead to a single onDismiss.
    if (isDismissing.value) return
    isDismissing.value = true
    visible.value = false
    scope.launch {
        // 260 ms leaves the exit animation time to play before the caller removes the sheet.
        delay(260)
        onDismiss()
    }
}

@Suppress("LongParameterList")
internal fun sendPrompt(
    scope: CoroutineScope,
    targetCard: MemoryCard?,
    conversation: SnapshotStateList<AssistantBubble>,
    isLoading: MutableState<Boolean>,
    onAppendToCard: suspend (MemoryCard?, String) -> Unit,
    onSaveHistory: suspend (MemoryCard?, List<AiConversationMessage>) -> Unit,
    onReviseCard: suspend (String, MemoryCard?, List<AiConversationMessage>) -> String,
    onAsk: suspend (String, MemoryCard?, List<AiConversationMessage>) -> String,
    prompt: MutableState<String>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?
) {
    scope.launch {
        val finalPrompt = prompt.value.trim()
        if (finalPrompt.isBlank()) return@launch
        focusManager.clearFocus(force = true)
        keyboardController?.hide()

        // The keywords are matched as substrings, so "请把这段加入卡片" counts as an append request.
        val lower = finalPrompt.lowercase(Locale.ROOT)
        // Both intents need a target card; without one every prompt takes the ask path.
        val appendIntent = targetCard != null && listOf(
            "加入卡片",
            "添加到卡片",
            "加到卡片",
            "写入卡片",
            "更新到卡片"
        ).any { lower.contains(it) }
        val reviseIntent = targetCard != null && listOf(
            "修改卡片",
            "更新卡片",
            "改写卡片",
            "重写卡片",
            "精简这张卡",
            "压缩这张卡",
            "优化这张卡",
            "把这张卡改成"
        ).any { lower.contains(it) }

        // If no earlier assistant reply exists, the append request falls through to the revise
        // check and then to an ordinary ask.
        if (appendIntent) {
            val lastAi = conversation.lastOrNull { it.role == "assistant" }?.content
            if (!lastAi.isNullOrBlank()) {
                onAppendToCard(targetCard, lastAi)
                val ack = "已把上一条 AI 回答追加到当前卡片。"
                conversation.add(AssistantBubble("user", finalPrompt))
                conversation.add(AssistantBubble("assistant", ack))
                prompt.value = ""
                val merged = conversation.map { AiConversationMessage(role = it.role, content = it.content) }
                onSaveHistory(targetCard, merged)
                return@launch
            }
        }

        if (reviseIntent) {
            conversation.add(AssistantBubble("user", finalPrompt))
            prompt.value = ""
            // This saves the conversation with the user's message before the request, so it is
            // kept while the reply is pending.
            val beforeRevise = conversation.map { AiConversationMessage(role = it.role, content = it.content) }
            onSaveHistory(targetCard, beforeRevise)
            isLoading.value = true
            val reply = onReviseCard(finalPrompt, targetCard, beforeRevise)
            conversation.add(AssistantBubble("assistant", reply))
            val merged = conversation.map { AiConversationMessage(role = it.role, content = it.content) }
            onSaveHistory(targetCard, merged)
            isLoading.value = false
            return@launch
        }

        // This is the ask path for any prompt that did not finish on the append or revise paths.
        conversation.add(AssistantBubble("user", finalPrompt))
        prompt.value = ""
        val historyForRequest = conversation.map { AiConversationMessage(role = it.role, content = it.content) }
        onSaveHistory(targetCard, historyForRequest)
        isLoading.value = true
        val reply = onAsk(finalPrompt, targetCard, historyForRequest)
        conversation.add(AssistantBubble("assistant", reply))
        val historyAfterReply = conversation.map { AiConversationMessage(role = it.role, content = it.content) }
        onSaveHistory(targetCard, historyAfterReply)
        isLoading.value = false
    }
}
