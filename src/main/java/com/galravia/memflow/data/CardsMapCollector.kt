/*
 * Maps each preferences snapshot to an ordered list of cards that are not deleted. The stored
 * cards value is parsed through the store, and one list is sent per snapshot.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CardsMapCollector(
    private val collector: FlowCollector<List<MemoryCard>>,
    private val store: MemoryStore
) : FlowCollector<Preferences> {
    /**
     * A missing cards entry reaches parseCards as an empty string. A card never reviewed sorts as
     * if reviewed at time 0, so it comes before reviewed cards of equal mastery.
     */
    override suspend fun emit(value: Preferences) {
        // Non-deleted cards: lowest mastery first, then least recently reviewed, then newest created
        val cards = store.parseCards(value[store.cardsKey].orEmpty())
            .filter { it.deletedAt == null }
            .sortedWith(compareBy<MemoryCard> { it.mastery }.thenBy { it.lastReviewedAt ?: 0L }.thenByDescending { it.createdAt })
        collector.emit(cards)
    }
}
