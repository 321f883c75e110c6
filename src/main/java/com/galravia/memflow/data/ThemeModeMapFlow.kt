/*
 * Adapts a Preferences flow into a ThemeMode flow; each collect call subscribes upstream and
 * decodes every snapshot through ThemeModeMapCollector.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import com.galravia.memflow.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeModeMapFlow(
    private val upstream: Flow<Preferences>,
    private val store: MemoryStore,
) : Flow<ThemeMode> {
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        upstream.collect(ThemeModeMapCollector(collector, store))
    }
}
