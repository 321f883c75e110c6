/*
 * Exposes the drive-sync flag as a Boolean flow. Each Preferences snapshot from the wrapped flow
 * goes through MemoryStoreDriveSyncEnabledCollector, so a missing key reads as false.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class MemoryStoreDriveSyncEnabledFlow(
    private val flow: Flow<Preferences>,
    private val store: MemoryStore
) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        flow.collect(MemoryStoreDriveSyncEnabledCollector(collector, store))
    }
}
