package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class TrashCardsCollector<T>(
    private val collector: FlowCollector<List<MemoryCard>>,
    private val store: MemoryStore
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast assumes the upstream emits Preferences; any other value type throws
        // ClassCastException.
        val cards = store.parseCards((value as Preferences)[store.cardsKey].orEmpty())
        // Only cards with a deletedAt time reach the trash, newest deletion first.
        collector.emit(
            cards
                .filter { it.deletedAt != null }
                .sortedByDescending { it.deletedAt ?: 0L }
        )
    }
}
