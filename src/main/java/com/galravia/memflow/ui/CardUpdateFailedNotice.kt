/*
 * Shows the error's message as a snackbar, or fixed failure text when it is null.
 */
package com.galravia.memflow.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun notifyCardUpdateFailed(snackbarHostState: SnackbarHostState, error: Throwable) {
    snackbarHostState.showSnackbar(error.message ?: "卡片更新失败")
}
