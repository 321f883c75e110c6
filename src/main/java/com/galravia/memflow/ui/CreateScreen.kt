package com.galravia.memflow.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.GoogleDriveMobileSync
import com.galravia.memflow.data.MemoryCard

// CONTRACT STUB (to be completed by the Create screen work): the signature is fixed.
@Composable
internal fun CreateScreen(
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    driveSyncEnabled: State<Boolean>,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>,
    selectedTab: MutableState<AppTab>,
    feedNavigationVisible: MutableState<Boolean>,
) {
}
