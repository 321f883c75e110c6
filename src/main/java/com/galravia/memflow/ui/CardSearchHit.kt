/*
 * Holds a MemoryCard with a snippet string and an integer score; equality compares all three.
 */
package com.galravia.memflow.ui

import com.galravia.memflow.data.MemoryCard

internal data class CardSearchHit(
    val card: MemoryCard,
    val snippet: String,
    val score: Int
)
