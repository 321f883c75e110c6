package com.galravia.memflow.ui

import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.ai.AiCardDraft

/**
 * Turns model.generateDraft into a suspend (rawText, category) function value.
 */
internal class GenerateDraftReference(
    private val model: MemFlowViewModel
) : suspend (String, String) -> AiCardDraft {
    override suspend fun invoke(rawText: String, category: String): AiCardDraft {
        return model.generateDraft(rawText, category)
    }
}
