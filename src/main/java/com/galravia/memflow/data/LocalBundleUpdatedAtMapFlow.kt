/*
 * Exposes a Preferences flow as a String? flow; collecting it collects upstream through
 * LocalBundleUpdatedAtMapCollector, so emissions follow upstream one for one.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocalBundleUpdatedAtMapFlow(
    private val upstream: Flow<Preferences>,
    private val store: MemoryStore,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(LocalBundleUpdatedAtMapCollector(collector, store))
    }
}
