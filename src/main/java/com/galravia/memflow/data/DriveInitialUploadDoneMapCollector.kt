/*
 * For each preferences snapshot, sends whether the initial drive upload flag is set. A missing key
 * is sent as false, so consumers never get null.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DriveInitialUploadDoneMapCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: MemoryStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.driveInitialUploadDoneKey] ?: false)
    }
}
