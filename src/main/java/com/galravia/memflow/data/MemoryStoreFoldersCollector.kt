/*
 * Builds the visible folder list from each Preferences snapshot by merging the stored folder names
 * with the folders of cards that are not deleted.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences

class MemoryStoreFoldersCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<String>>,
    private val store: MemoryStore
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val folders = store.parseFolders(value[store.foldersKey].orEmpty())
        // Cards with a deletedAt value are skipped, and a blank folder name counts as "未分类".
        val cardFolders = store.parseCards(value[store.cardsKey].orEmpty())
            .filter { it.deletedAt == null }
            .map { it.folder.ifBlank { "未分类" } }
        collector.emit(store.mergeVisibleFolders(folders, cardFolders))
    }
}
