/*
 * Flow of trashed cards that, when collected, collects the preferences flow through
 * TrashCardsCollector, so parsing happens once per emitted Preferences.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TrashCardsFlow(
    private val upstream: Flow<Preferences>,
    private val store: MemoryStore
) : Flow<List<MemoryCard>> {
    override suspend fun collect(collector: FlowCollector<List<MemoryCard>>) {
        upstream.collect(TrashCardsCollector(collector, store))
    }
}
