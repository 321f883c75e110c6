package com.galravia.memflow.ui

import com.galravia.memflow.ai.AiCardDraft
import com.galravia.memflow.data.MemoryCard

/**
 * The card as the draft the AI revises. Tags are split on " · ", the separator applyDraftToCard
 * joins them with, so "a · b" becomes ["a", "b"].
 */
internal fun MemoryCard.toDraft(): AiCardDraft = AiCardDraft(
    title = title,
    cueQuestion = cueQuestion,
    answer = answer,
    summary = summary,
    mnemonic = mnemonic,
    pitfall = pitfall,
    quizQuestion = quizQuestion,
    tags = tags.split(" · ").map { it.trim() }.filter { it.isNotBlank() }
)
