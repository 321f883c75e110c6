/*
 * Holds one message as a role string and a content string, with data class equality and copy.
 */
package com.galravia.memflow.ui

internal data class ConversationBubble(
    val role: String,
    val content: String
)
