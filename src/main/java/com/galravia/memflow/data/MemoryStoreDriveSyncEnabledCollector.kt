/*
 * Receives Preferences snapshots and forwards each one's drive-sync flag to a Boolean collector.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences

class MemoryStoreDriveSyncEnabledCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val store: MemoryStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A snapshot without the key yields false.
        collector.emit(value[store.driveSyncEnabledKey] ?: false)
    }
}
