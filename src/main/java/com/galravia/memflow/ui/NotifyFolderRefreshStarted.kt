/*
 * Shows a snackbar naming the folder whose refresh has just started.
 */
package com.galravia.memflow.ui

import androidx.compose.material3.SnackbarHostState

suspend fun notifyFolderRefreshStarted(
    snackbarHostState: SnackbarHostState,
    folder: String
) {
    snackbarHostState.showSnackbar("开始刷 $folder")
}
