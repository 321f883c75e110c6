/*
 * Runs one Drive sync after a token is obtained. It turns Drive sync on, works out feedback and
 * upload skipping from the pending action, and calls runDriveSync. Any failure is shown in the
 * snackbar.
 */
package com.galravia.memflow.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.GoogleDriveMobileSync

internal suspend fun DriveAuthSync(
    viewModel: MemFlowViewModel,
    token: String,
    pendingDriveAction: MutableState<DriveSyncAction?>,
    driveSync: GoogleDriveMobileSync,
    snackbarHostState: SnackbarHostState,
    driveInitialUploadDone: State<Boolean>
) {
    // Exceptions from saving the setting and from the sync are caught here and never reach the
    // caller. The enable call is not undone on failure.
    runCatching {
        viewModel.saveDriveSyncEnabled(true)
        // Without a pending action, treat it as a silent automatic sync
        val action = pendingDriveAction.value ?: DriveSyncAction.AutoSilent
        val showFeedback = shouldShowDriveFeedback(action, explicitTrigger = true)
        // Only PushAfterSave skips the upload; AutoSilent and the other actions let it run.
        val skipUpload = action == DriveSyncAction.PushAfterSave
        runDriveSync(
            driveSync = driveSync,
            viewModel = viewModel,
            snackbarHostState = snackbarHostState,
            driveInitialUploadDone = driveInitialUploadDone,
            token = token,
            showFeedback = showFeedback,
            skipUpload = skipUpload
        )
    }.onFailure { error ->
        val action = pendingDriveAction.value ?: DriveSyncAction.AutoSilent
        // The same feedback rule gates the error. When the error has no message, a fixed fallback
        // text is shown instead.
        if (shouldShowDriveFeedback(action, explicitTrigger = true)) {
            snackbarHostState.showSnackbar(error.message ?: "Google Drive 同步失败")
        }
    }
}
