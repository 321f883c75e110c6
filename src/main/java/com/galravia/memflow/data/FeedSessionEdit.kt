/*
 * Edit transform that writes a FeedSessionState into MemoryStore's feed keys in one DataStore
 * transaction. Selected folders are normalized and deduplicated first. Card ids of zero or below
 * remove their keys instead of being stored.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.MutablePreferences

internal class FeedSessionEdit(
    private val session: FeedSessionState,
    private val store: MemoryStore
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // "全部" is the "all folders" entry and is never stored as a selected folder
        val selectedFolders = session.selectedFolders
            .map(store::normalizeFolderName)
            .filterNot { it.isBlank() || it == "全部" }
            .distinct()
        // With exactly one selected folder, that folder is also stored as the single selection: ["
        // A ", "全部", "A"] reduces to ["A"] and is stored as "A". Otherwise selectedFolder is kept,
        // and a blank one becomes "全部".
        preferences[store.feedSelectedFolderKey] =
            if (selectedFolders.size == 1) {
                selectedFolders.first()
            } else {
                session.selectedFolder.takeIf { it.isNotBlank() } ?: "全部"
            }
        preferences[store.feedSelectedFoldersKey] = store.foldersToJson(selectedFolders)
        preferences[store.feedRandomModeKey] = session.randomMode
        preferences[store.feedRandomSeedKey] = session.randomSeed
        val currentCardId = session.currentCardId
        // Zero or negative ids are removed, so readers find the key absent.
        if (currentCardId != null && currentCardId > 0L) {
            preferences[store.feedCurrentCardIdKey] = currentCardId
        } else {
            preferences.remove(store.feedCurrentCardIdKey)
        }
        preferences[store.feedRevealAnswerKey] = session.revealAnswer
        preferences[store.feedInlineEditModeKey] = session.inlineEditMode
        preferences[store.feedLaunchNonceKey] = session.launchNonce
        preferences[store.feedAssistantOpenKey] = session.assistantOpen
        val assistantTargetCardId = session.assistantTargetCardId
        if (assistantTargetCardId != null && assistantTargetCardId > 0L) {
            preferences[store.feedAssistantTargetCardIdKey] = assistantTargetCardId
        } else {
            preferences.remove(store.feedAssistantTargetCardIdKey)
        }
    }
}
