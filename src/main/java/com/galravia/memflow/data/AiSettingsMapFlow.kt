/*
 * Presents a preferences flow as a flow of AiSettings. Each collect call subscribes upstream and
 * sends every snapshot through AiSettingsMapCollector.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AiSettingsMapFlow(
    private val flow: Flow<Preferences>,
    private val store: MemoryStore
) : Flow<AiSettings> {
    override suspend fun collect(collector: FlowCollector<AiSettings>) {
        flow.collect(AiSettingsMapCollector(collector, store))
    }
}
