package com.galravia.memflow.data

/**
 * A single memory card.
 * - cueQuestion  : the recall prompt
 * - answer       : the answer / explanation
 * - mnemonic     : association, rhythm, or self-made memory hook
 * - pitfall      : confusion risk / what to avoid
 * - quizQuestion : quiz question
 * - mastery      : mastery level
 */
data class MemoryCard(
    val id: Long = 0L,
    val title: String,
    val cueQuestion: String,
    val answer: String,
    val summary: String = "",
    val mnemonic: String = "",
    val pitfall: String = "",
    val quizQuestion: String = "",
    val sourceText: String = "",
    val imageUri: String? = null,
    val tags: String = "",
    val createdBy: String = "",
    val folder: String = "",
    val mastery: Float = 0f,
    val reviewCount: Int = 0,
    val isMarked: Boolean = false,
    val lastReviewedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    /** Soft-delete timestamp (null = active). */
    val deletedAt: Long? = null,
)
