/*
 * One message in the assistant conversation: a role string and its text.
 */
package com.galravia.memflow.ui

internal data class AssistantBubble(
    val role: String,
    val content: String
)
