/*
 * Starts a Drive authorization request for pushing after a save, as a callable a composable can
 * hold. The constructor captures the sync client, auth launcher, view model, snackbar host and the
 * two state holders, and each call forwards them unchanged to requestDriveAuthorization.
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

internal class RequestDrivePushAuthorization(
    private val driveSync: GoogleDriveMobileSync,
    private val driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    private val viewModel: MemFlowViewModel,
    private val snackbarHostState: SnackbarHostState,
    private val driveInitialUploadDone: State<Boolean>,
    private val pendingDriveAction: MutableState<DriveSyncAction?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Unlike the sync after a save, which passes force = false, this path always passes force
        // = true with the PushAfterSave action.
        requestDriveAuthorization(
            driveSync = driveSync,
            driveAuthLauncher = driveAuthLauncher,
            viewModel = viewModel,
            snackbarHostState = snackbarHostState,
            driveInitialUploadDone = driveInitialUploadDone,
            pendingDriveAction = pendingDriveAction,
            action = DriveSyncAction.PushAfterSave,
            force = true
        )
    }
}
