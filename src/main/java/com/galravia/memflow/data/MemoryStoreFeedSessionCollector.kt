/*
 * Turns each Preferences snapshot into a FeedSessionState and emits one state per snapshot
 * downstream. It reads the feed keys held on the store and uses defaults for any key that is
 * absent.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences

class MemoryStoreFeedSessionCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<FeedSessionState>,
    private val store: MemoryStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The stored multi-folder selection is parsed first so that the state below can fall back
        // to the single selection when it is empty.
        val folders = store.parseFolders(value[store.feedSelectedFoldersKey].orEmpty())
        // "全部" stands for "all folders", i.e. no folder filter
        val selected = value[store.feedSelectedFolderKey]?.ifBlank { null } ?: "全部"
        // When no folder list is stored but a specific folder is selected, the list becomes just
        // that folder: no list with selected "Math" gives ["Math"]. A blank or missing selection
        // gives "全部" and keeps the list empty.
        val state = FeedSessionState(
            selectedFolder = selected,
            selectedFolders = if (folders.isEmpty() && selected != "全部") listOf(selected) else folders,
            randomMode = value[store.feedRandomModeKey] ?: false,
            randomSeed = value[store.feedRandomSeedKey] ?: 0,
            currentCardId = value[store.feedCurrentCardIdKey],
            revealAnswer = value[store.feedRevealAnswerKey] ?: false,
            inlineEditMode = value[store.feedInlineEditModeKey] ?: false,
            launchNonce = value[store.feedLaunchNonceKey] ?: 0L,
            assistantOpen = value[store.feedAssistantOpenKey] ?: false,
            assistantTargetCardId = value[store.feedAssistantTargetCardIdKey]
        )
        collector.emit(state)
    }
}
