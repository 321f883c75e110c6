/*
 * Shows a fixed card-updated snackbar and suspends until it is dismissed.
 */
package com.galravia.memflow.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun notifyCardUpdated(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("卡片已更新")
}
