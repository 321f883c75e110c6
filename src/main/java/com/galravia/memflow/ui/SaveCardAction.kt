/*
 * Saves an edited card through the view model and asks the shared auto-sync helper to run. Any
 * failure is turned into an error snackbar instead of being thrown. Both steps run inside
 * runCatching, so an exception from either one is reported as a failed save. The snackbars are
 * launched in the given scope, so invoke can return before the message is dismissed.
 */
package com.galravia.memflow.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.GoogleDriveMobileSync
import com.galravia.memflow.data.MemoryCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 保存卡片更新并触发云同步的协程执行体。
 */
class SaveCardAction(
    private val viewModel: MemFlowViewModel,
    private val scope: CoroutineScope,
    private val driveSyncEnabled: State<Boolean>,
    private val driveSync: GoogleDriveMobileSync,
    private val driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val snackbarHostState: SnackbarHostState,
    private val driveInitialUploadDone: State<Boolean>,
    private val pendingDriveAction: MutableState<DriveSyncAction?>,
) {
    suspend operator fun invoke(updated: MemoryCard) {
        // The update and the sync request share one catch block. A throw from the sync step after
        // a successful update still shows the failure message.
        val result = runCatching {
            viewModel.updateCard(updated)
            triggerAutoSyncAfterSave(
                scope = scope,
                driveSyncEnabled = driveSyncEnabled,
                driveSync = driveSync,
                driveAuthLauncher = driveAuthLauncher,
                viewModel = viewModel,
                snackbarHostState = snackbarHostState,
                driveInitialUploadDone = driveInitialUploadDone,
                pendingDriveAction = pendingDriveAction,
                force = false,
            )
        }
        result.onSuccess {
            // The snackbar is launched rather than awaited, so the caller does not stay suspended
            // while the message is visible.
            scope.launch {
                snackbarHostState.showSnackbar("已保存")
            }
        }.onFailure { error ->
            scope.launch {
                // When the error has no message, the fallback is used, giving the text 保存失败：未知错误.
                snackbarHostState.showSnackbar("保存失败：${error.message ?: "未知错误"}")
            }
        }
    }
}
