/*
 * Shows a fixed snackbar confirming that a card was marked for enhancement.
 */
package com.galravia.memflow.ui

import androidx.compose.material3.SnackbarHostState

suspend fun notifyMarkedForEnhancement(
    snackbarHostState: SnackbarHostState
) {
    snackbarHostState.showSnackbar("已标记为待强化")
}
