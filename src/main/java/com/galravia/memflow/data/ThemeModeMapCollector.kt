/*
 * Maps each Preferences snapshot to a ThemeMode by its enum name for the downstream collector.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import com.galravia.memflow.ui.theme.ThemeMode
import kotlinx.coroutines.flow.FlowCollector

internal class ThemeModeMapCollector(
    private val collector: FlowCollector<ThemeMode>,
    private val store: MemoryStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[store.themeModeKey]
        // A missing key falls back to SYSTEM, and so does an unrecognised name, because
        // runCatching swallows the exception valueOf throws.
        collector.emit(raw?.let { kotlin.runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: ThemeMode.SYSTEM)
    }
}
