/*
 * Adapts the preferences flow into a Boolean flow by collecting upstream through
 * DriveInitialUploadDoneMapCollector. Nothing is read until a consumer collects.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DriveInitialUploadDoneMapFlow(
    private val flow: Flow<Preferences>,
    private val store: MemoryStore
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(DriveInitialUploadDoneMapCollector(collector, store))
    }
}
