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

/**
 * showSnackbar suspends until the snackbar is dismissed, so it runs last. The card is already
 * saved and the sync already triggered before the message appears.
 */
@Suppress("LongParameterList")
private suspend fun updateCardAndNotify(
    model: MemFlowViewModel,
    card: MemoryCard,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    driveSyncEnabled: State<Boolean>,
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>
) {
    model.updateCard(card)
    // Runs only after updateCard returns, so the sync is triggered after the save call.
    triggerAutoSyncAfterSave(
        scope,
        driveSyncEnabled,
        driveSync,
        driveAuthLauncher,
        model,
        snackbarHostState,
        driveInitialUploadDone,
        pendingDriveAction,
        false
    )
    snackbarHostState.showSnackbar("卡片已更新")
}
