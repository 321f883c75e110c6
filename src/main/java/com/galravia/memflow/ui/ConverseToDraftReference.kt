package com.galravia.memflow.ui

import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.ai.AiCardDraft
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.ai.AiConversationResult

/**
 * Wraps the view model call so a composable can hold it as a plain callable. Arguments pass
 * through in the same order.
 */
internal class ConverseToDraftReference(private val viewModel: MemFlowViewModel) {
    suspend operator fun invoke(
        userMessage: String,
        rawInput: String,
        imageUri: String,
        currentDraft: AiCardDraft,
        conversationHistory: List<AiConversationMessage>
    ): AiConversationResult =
        viewModel.converseToDraft(userMessage, rawInput, imageUri, currentDraft, conversationHistory)
}
