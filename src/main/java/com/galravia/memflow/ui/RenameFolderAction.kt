/*
 * Renames a folder from oldName to newName through the view model, asks the shared auto-sync
 * helper to run, and then shows a confirmation snackbar. The scope, sync states, launcher and
 * pending-action holder are handed unchanged to the helper. The order matches folder creation:
 * change the data, request sync, then confirm.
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
import kotlinx.coroutines.CoroutineScope

/**
 * 重命名文件夹并触发云同步的协程执行体。
 */
class RenameFolderAction(
    private val viewModel: MemFlowViewModel,
    private val oldName: String,
    private val newName: String,
    private val snackbarHostState: SnackbarHostState,
    private val scope: CoroutineScope,
    private val driveSyncEnabled: State<Boolean>,
    private val driveSync: GoogleDriveMobileSync,
    private val driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val driveInitialUploadDone: State<Boolean>,
    private val pendingDriveAction: MutableState<DriveSyncAction?>,
) {
    /**
     * No try/catch is used, so a failure in renaming or in the sync request reaches the caller,
     * and the success message is skipped.
     */
    suspend operator fun invoke() {
        // The rename completes before the sync request, so the helper runs only after this call
        // returns.
        viewModel.renameFolderNow(oldName, newName)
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
        // This suspends until the snackbar leaves the screen, which keeps invoke running until
        // then.
        snackbarHostState.showSnackbar("文件夹已重命名")
    }
}
