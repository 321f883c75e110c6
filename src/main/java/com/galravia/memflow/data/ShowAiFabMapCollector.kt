/*
 * Forwards each Preferences snapshot downstream as the Boolean stored under showAiFabKey.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ShowAiFabMapCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: MemoryStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as true, not false.
        collector.emit(value[store.showAiFabKey] ?: true)
    }
}
