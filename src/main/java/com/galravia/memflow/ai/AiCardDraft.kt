/*
 * Holds the fields of an AI-proposed memory card; only title, cue question, answer and summary
 * lack defaults.
 */
package com.galravia.memflow.ai

data class AiCardDraft(
    val title: String,
    val cueQuestion: String,
    val answer: String,
    val summary: String,
    val mnemonic: String = "",
    val pitfall: String = "",
    val quizQuestion: String = "",
    val tags: List<String> = emptyList(),
    val helperNote: String? = null
)
