/*
 * Presents a Preferences flow as a Boolean flow via ShowAiFabMapCollector; nothing filters
 * repeats, so any upstream emission re-emits the value.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShowAiFabMapFlow(
    private val upstream: Flow<Preferences>,
    private val store: MemoryStore,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShowAiFabMapCollector(collector, store))
    }
}
