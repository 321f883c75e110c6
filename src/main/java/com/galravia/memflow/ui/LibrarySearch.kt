package com.galravia.memflow.ui

import com.galravia.memflow.data.MemoryCard

/**
 * Full-text search over title, cue question, answer, tags and source text, ignoring case. Each
 * field that contains the query adds its weight (title 5, cue 3, tags 3, answer 2, source 1), so a
 * title match ranks above a match only in the answer. Equal scores list newer cards first. The
 * snippet is cut from the heaviest matching field.
 */
internal fun searchLibraryCards(cards: List<MemoryCard>, query: String): List<CardSearchHit> {
    val needle = query.trim()
    if (needle.isEmpty()) return emptyList()
    return cards.mapNotNull { card ->
        val matched = listOf(
            card.title to 5,
            card.cueQuestion to 3,
            card.tags to 3,
            card.answer to 2,
            card.sourceText to 1,
        ).filter { (text, _) -> text.contains(needle, ignoreCase = true) }
        if (matched.isEmpty()) {
            null
        } else {
            CardSearchHit(card, searchSnippet(matched.first().first, needle), matched.sumOf { it.second })
        }
    }.sortedWith(compareByDescending<CardSearchHit> { it.score }.thenByDescending { it.card.createdAt })
}

// Up to 16 characters before the match and 32 after, on one line, with "…" where text was cut.
private fun searchSnippet(text: String, needle: String): String {
    val flat = text.replace('\n', ' ')
    val at = flat.indexOf(needle, ignoreCase = true)
    val start = (at - 16).coerceAtLeast(0)
    val end = (at + needle.length + 32).coerceAtMost(flat.length)
    return (if (start > 0) "…" else "") + flat.substring(start, end) + (if (end < flat.length) "…" else "")
}
