/*
 * Pairs an AI reply text with the card draft returned alongside it.
 */
package com.galravia.memflow.ai

data class AiConversationResult(
    val reply: String,
    val draft: AiCardDraft
)
