package com.galravia.memflow.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.GoogleDriveMobileSync

/**
 * Always asks for Drive authorization with the action fixed to PushAfterSave and force set
 * to true. Every other argument is passed through unchanged, so callers choose only the launcher,
 * state holders and snackbar host.
 */
internal suspend fun driveAuthAfterSave(
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>,
) = requestDriveAuthorization(
    driveSync = driveSync,
    driveAuthLauncher = driveAuthLauncher,
    viewModel = viewModel,
    snackbarHostState = snackbarHostState,
    driveInitialUploadDone = driveInitialUploadDone,
    pendingDriveAction = pendingDriveAction,
    action = DriveSyncAction.PushAfterSave,
    force = true
)
