/*
 * Announces via snackbar that a refresh of the chosen folders has started.
 */
package com.galravia.memflow.ui

import androidx.compose.material3.SnackbarHostState

suspend fun notifySelectedFoldersRefreshStarted(
    snackbarHostState: SnackbarHostState,
    selectedFolders: List<String>
) {
    // A single folder is shown by name; any other size, including an empty list, shows the count,
    // so first() is never called on an empty list.
    snackbarHostState.showSnackbar(
        if (selectedFolders.size == 1) "开始刷 ${selectedFolders.first()}" else "开始刷 ${selectedFolders.size} 个文件夹"
    )
}
