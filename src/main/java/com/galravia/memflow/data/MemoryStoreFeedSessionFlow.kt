package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class MemoryStoreFeedSessionFlow(
    private val flow: Flow<Preferences>,
    private val store: MemoryStore
) : Flow<FeedSessionState> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<FeedSessionState>) {
        // One FeedSessionState is emitted per Preferences snapshot from the wrapped flow.
        flow.collect(MemoryStoreFeedSessionCollector(collector, store))
    }
}
