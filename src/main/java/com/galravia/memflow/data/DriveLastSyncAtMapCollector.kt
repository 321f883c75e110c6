/*
 * Sends the stored last-sync value for each preferences snapshot. When the key is absent, null is
 * passed through unchanged.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DriveLastSyncAtMapCollector(
    private val collector: FlowCollector<String?>,
    private val store: MemoryStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.driveLastSyncAtKey])
    }
}
