/*
 * Exposes the visible folder list as a flow, passing each Preferences snapshot from the wrapped
 * flow through MemoryStoreFoldersCollector.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class MemoryStoreFoldersFlow(
    private val flow: Flow<Preferences>,
    private val store: MemoryStore
) : Flow<List<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<String>>) {
        flow.collect(MemoryStoreFoldersCollector(collector, store))
    }
}
