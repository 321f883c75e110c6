/*
 * Saves a card and then starts the automatic Drive sync, bundled as one callable. The constructor
 * captures the view model, scope, sync setting state, Drive client, auth launcher, snackbar host
 * and pending action state, and each call uses them for one save.
 */
package com.galravia.memflow.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.ai.AiCardDraft
import com.galravia.memflow.data.GoogleDriveMobileSync

import kotlinx.coroutines.CoroutineScope

internal class SaveCardAutoSync(
    private val viewModel: MemFlowViewModel,
    private val scope: CoroutineScope,
    private val driveSyncEnabled: State<Boolean>,
    private val driveSync: GoogleDriveMobileSync,
    private val driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val snackbarHostState: SnackbarHostState,
    private val driveInitialUploadDone: State<Boolean>,
    private val pendingDriveAction: MutableState<DriveSyncAction?>
) {
    suspend operator fun invoke(
        draft: AiCardDraft,
        rawInput: String,
        imageUri: String?,
        folder: String,
        createdBy: String?
    ) {
        // A null imageUri or createdBy is replaced by an empty string before the call.
        viewModel.addCard(draft, rawInput, imageUri ?: "", folder, createdBy ?: "")
        // The sync step starts only after addCard returns. It passes force = false, unlike the
        // forced request in RequestDrivePushAuthorization.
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
}
