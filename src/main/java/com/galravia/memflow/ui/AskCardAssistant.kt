/*
 * Passes a prompt, an optional card and the earlier conversation to the view model and returns its
 * reply text.
 */
package com.galravia.memflow.ui

import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.data.MemoryCard

internal suspend fun askCardAssistant(
    viewModel: MemFlowViewModel,
    prompt: String,
    card: MemoryCard?,
    history: List<AiConversationMessage>
): String {
    return viewModel.chatWithCard(prompt, card, history)
}
