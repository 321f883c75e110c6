/*
 * Declares the suspending AI operations the app calls: image OCR, card draft generation, a
 * connection test, revising a draft through conversation, and chat about an optional card. Every
 * call receives the AI settings as a parameter.
 */
package com.galravia.memflow.ai

import com.galravia.memflow.data.AiSettings
import com.galravia.memflow.data.MemoryCard

interface AiAssistant {
    suspend fun ocrImage(imageDataUrl: String, settings: AiSettings): String
    suspend fun generate(rawInput: String, imageUri: String?, settings: AiSettings): AiCardDraft
    suspend fun testConnection(settings: AiSettings): String
    suspend fun converseToDraft(
        userMessage: String,
        rawInput: String,
        imageUri: String?,
        currentDraft: AiCardDraft,
        history: List<AiConversationMessage>,
        settings: AiSettings
    ): AiConversationResult

    suspend fun chat(
        userMessage: String,
        currentCard: MemoryCard?,
        history: List<AiConversationMessage>,
        settings: AiSettings
    ): String
}
