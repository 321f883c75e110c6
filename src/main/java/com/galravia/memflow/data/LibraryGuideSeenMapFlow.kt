/*
 * Exposes a Preferences flow as a Boolean flow; each collection subscribes upstream once and maps
 * every snapshot through LibraryGuideSeenMapCollector.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LibraryGuideSeenMapFlow(
    private val upstream: Flow<Preferences>,
    private val store: MemoryStore,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LibraryGuideSeenMapCollector(collector, store))
    }
}
