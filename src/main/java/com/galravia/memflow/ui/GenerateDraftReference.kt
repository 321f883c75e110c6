package com.galravia.memflow.ui

import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.ai.AiCardDraft

/**
 * Turns viewModel.generateDraft into a suspend (rawText, category) function value.
 */
internal class GenerateDraftReference(
    private val viewModel: MemFlowViewModel
) : suspend (String, String) -> AiCardDraft {
    override suspend fun invoke(rawText: String, category: String): AiCardDraft {
        return viewModel.generateDraft(rawText, category)
    }
}
