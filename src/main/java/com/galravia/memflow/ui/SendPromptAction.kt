/*
 * Wraps sendPrompt as a no-argument function object for a send button. Unlike
 * SendOnEnterKeyHandler, it makes no blank-prompt or loading check of its own before calling
 * sendPrompt.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.data.MemoryCard
import kotlinx.coroutines.CoroutineScope

/**
 * All values are captured once: targetCard stays fixed, while prompt, conversation and isLoading
 * are read through their state holders at each call.
 */
internal class SendPromptAction(
    private val scope: CoroutineScope,
    private val prompt: MutableState<String>,
    private val targetCard: MemoryCard?,
    private val conversation: SnapshotStateList<AssistantBubble>,
    private val isLoading: MutableState<Boolean>,
    private val onAppendToCard: suspend (MemoryCard?, String) -> Unit,
    private val onSaveHistory: suspend (MemoryCard?, List<AiConversationMessage>) -> Unit,
    private val onReviseCard: suspend (String, MemoryCard?, List<AiConversationMessage>) -> String,
    private val onAsk: suspend (String, MemoryCard?, List<AiConversationMessage>) -> String,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?
) : () -> Unit {
    override fun invoke() {
        sendPrompt(
            scope = scope,
            targetCard = targetCard,
            conversation = conversation,
            isLoading = isLoading,
            onAppendToCard = onAppendToCard,
            onSaveHistory = onSaveHistory,
            onReviseCard = onReviseCard,
            onAsk = onAsk,
            prompt = prompt,
            focusManager = focusManager,
            keyboardController = keyboardController
        )
    }
}
