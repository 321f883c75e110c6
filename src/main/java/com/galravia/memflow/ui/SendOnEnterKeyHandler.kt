/*
 * Lets the Enter key send the assistant prompt. As a key-event function object, it checks the
 * event and current state, then calls sendPrompt with the same inputs SendPromptAction passes, so
 * Enter and the send action follow one path.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.data.MemoryCard
import kotlinx.coroutines.CoroutineScope

/**
 * targetCard is fixed when the handler is built, while prompt, conversation and isLoading are read
 * through their state holders each time a key arrives.
 */
internal class SendOnEnterKeyHandler(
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
) : (KeyEvent) -> Boolean {
    /**
     * Returns true to consume the event only when a send was started; false leaves the key
     * unconsumed so other handlers can still act on it.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only KeyDown counts, so the matching KeyUp cannot send a second time. Example: a prompt
        // of two spaces, or any prompt while isLoading is true, gives false and sends nothing.
        return if (keyEvent.type == KeyEventType.KeyDown &&
            keyEvent.key == Key.Enter &&
            prompt.value.isNotBlank() &&
            !isLoading.value
        ) {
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
            true
        } else {
            false
        }
    }
}
