/*
 * Turns each Preferences emission into the trashed cards, parsed from the cards JSON and sorted
 * newest deletion first, then forwards them to the downstream collector.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class TrashCardsCollector(
    private val collector: FlowCollector<List<MemoryCard>>,
    private val store: MemoryStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val cards = store.parseCards(value[store.cardsKey].orEmpty())
        collector.emit(
            cards
                .filter { it.deletedAt != null }
                .sortedByDescending { it.deletedAt ?: 0L }
        )
    }
}
