/*
 * Shows a fixed notice that Drive auto-sync was turned off, suspending until dismissed.
 */
package com.galravia.memflow.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun notifyDriveSyncDisabled(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("已关闭 Google Drive 自动同步")
}
