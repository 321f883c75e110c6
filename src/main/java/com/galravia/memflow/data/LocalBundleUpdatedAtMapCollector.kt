/*
 * Forwards each Preferences snapshot downstream as the string stored under
 * localBundleUpdatedAtKey.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LocalBundleUpdatedAtMapCollector(
    private val collector: FlowCollector<String?>,
    private val store: MemoryStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits null, not a default.
        collector.emit(value[store.localBundleUpdatedAtKey])
    }
}
