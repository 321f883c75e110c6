/*
 * Saves an edited card through the view model, asks the Drive auto-sync helper to sync the change,
 * and then confirms the update with a snackbar. The coroutine scope, the Compose state holders and
 * the activity result launcher are not read here; they are only forwarded to
 * triggerAutoSyncAfterSave.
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

@Suppress("LongParameterList")
suspend fun updateCardAndNotify(
    updated: MemoryCard,
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    driveSyncEnabled: State<Boolean>,
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>
) {
    // Runs before the sync trigger, so the sync is requested only after the update call has
    // returned.
    viewModel.updateCard(updated)
    // force is false, so this is the ordinary after-save sync request rather than a forced one.
    triggerAutoSyncAfterSave(
        scope = scope,
        driveSyncEnabled = driveSyncEnabled,
        driveSync = driveSync,
        driveAuthLauncher = driveAuthLauncher,
        viewModel = viewModel,
        snackbarHostState = snackbarHostState,
        driveInitialUploadDone = driveInitialUploadDone,
        pendingDriveAction = pendingDriveAction,
        force = false
    )
    // showSnackbar suspends until the message is dismissed, so it runs last and does not hold up
    // the save or the sync request.
    snackbarHostState.showSnackbar("卡片已更新")
}
