/*
 * Adapts a Preferences collector so that each snapshot is forwarded downstream as one Boolean.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LibraryGuideSeenMapCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: MemoryStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as false.
        collector.emit(value[store.libraryGuideSeenKey] ?: false)
    }
}
