/*
 * DataStore edit transform that stores the last sync timestamp, or removes the key when the
 * timestamp is null or blank.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.MutablePreferences

internal class DriveLastSyncEdit(
    private val timestamp: String?,
    private val store: MemoryStore
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        if (timestamp.isNullOrBlank()) {
            preferences.remove(store.driveLastSyncAtKey)
        } else {
            preferences[store.driveLastSyncAtKey] = timestamp
        }
    }
}
