/*
 * Records a card's marked flag through the view model, then calls triggerAutoSyncAfterSave with
 * every Drive-related state holder it was given, unchanged. The caller owns the coroutine scope,
 * launcher and state, and this function keeps none of its own.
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

internal suspend fun updateCardMarkAndSync(
    card: MemoryCard,
    marked: Boolean,
    viewModel: MemFlowViewModel,
    scope: CoroutineScope,
    driveSyncEnabled: State<Boolean>,
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    snackbarHostState: SnackbarHostState,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>,
) {
    // The mark is updated before the sync trigger runs, so any sync started by that call is
    // requested only after this update.
    viewModel.updateCardMark(card, marked)
    // force is false here, whereas driveAuthAfterSave always passes force = true.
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
}
