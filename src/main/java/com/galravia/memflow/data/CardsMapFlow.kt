/*
 * Wraps the preferences flow so that collecting it yields the card lists built by
 * CardsMapCollector. Each collect call starts its own upstream collection.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CardsMapFlow(
    private val flow: Flow<Preferences>,
    private val store: MemoryStore
) : Flow<List<MemoryCard>> {
    override suspend fun collect(collector: FlowCollector<List<MemoryCard>>) {
        flow.collect(CardsMapCollector(collector, store))
    }
}
