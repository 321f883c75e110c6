/*
 * Saves the given AI settings through the view model, then shows a fixed confirmation snackbar
 * once that call returns.
 */
package com.galravia.memflow.ui

import androidx.compose.material3.SnackbarHostState
import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.AiSettings

internal suspend fun saveAiSettingsAndNotify(
    settings: AiSettings,
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
) {
    viewModel.saveAiSettings(settings)
    snackbarHostState.showSnackbar("AI 设置已保存")
}
