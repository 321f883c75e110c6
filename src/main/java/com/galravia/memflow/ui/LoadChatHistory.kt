/*
 * Loads the stored AI conversation for a card, which may be null, by delegating to the view model.
 */
package com.galravia.memflow.ui

import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.data.MemoryCard

internal suspend fun loadChatHistory(
    viewModel: MemFlowViewModel,
    card: MemoryCard?
): List<AiConversationMessage> = viewModel.loadChatHistory(card)
