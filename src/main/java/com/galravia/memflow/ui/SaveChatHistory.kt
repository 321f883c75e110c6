/*
 * Stores an AI conversation for a card, which may be null, through the view model and returns
 * whatever that call returns.
 */
package com.galravia.memflow.ui

import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.data.MemoryCard

internal suspend fun saveChatHistory(
    viewModel: MemFlowViewModel,
    card: MemoryCard?,
    history: List<AiConversationMessage>
) = viewModel.saveChatHistory(card, history)
