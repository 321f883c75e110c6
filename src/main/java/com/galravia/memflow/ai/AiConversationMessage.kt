/*
 * One conversation turn, as a role label and its text.
 */
package com.galravia.memflow.ai

data class AiConversationMessage(
    val role: String,
    val content: String
)
