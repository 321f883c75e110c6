package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class MemoryStoreDriveLastSyncAtFlow(
    private val flow: Flow<Preferences>,
    private val store: MemoryStore
) : Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        // Each Preferences snapshot from the wrapped flow is passed through
        // DriveLastSyncAtMapCollector; nothing is emitted until that flow emits.
        flow.collect(DriveLastSyncAtMapCollector(collector, store))
    }
}
