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

// CONTRACT STUB (to be completed by the Drive work): the signatures below are fixed.

internal fun shouldShowDriveFeedback(action: DriveSyncAction, explicitTrigger: Boolean): Boolean = TODO()

internal suspend fun requestDriveAuthorization(
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>,
    action: DriveSyncAction,
    force: Boolean = false,
): Unit = TODO()

internal suspend fun runDriveSync(
    driveSync: GoogleDriveMobileSync,
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
    driveInitialUploadDone: State<Boolean>,
    token: String,
    showFeedback: Boolean,
    skipUpload: Boolean,
): Unit = TODO()

internal fun triggerAutoSyncAfterSave(
    scope: CoroutineScope,
    driveSyncEnabled: State<Boolean>,
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>,
    force: Boolean,
): Unit = TODO()
