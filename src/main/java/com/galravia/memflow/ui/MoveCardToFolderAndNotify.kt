/*
 * Moves one card into a named folder through the view model. It then requests a non-forced
 * automatic Drive sync with the caller's scope, states and launcher, and finally shows a message
 * naming that folder. The order of the three steps is fixed.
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

/* 移动卡片到文件夹，再触发自动同步与成功提示。 */
internal suspend fun moveCardToFolderAndNotify(
    viewModel: MemFlowViewModel,
    card: MemoryCard,
    folder: String,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    driveSyncEnabled: State<Boolean>,
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>,
) {
    // Runs before the sync request, so the request follows the move.
    viewModel.moveCardToFolderNow(card, folder)
    // The arguments match the other notify helpers, including force = false.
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
    // For example, folder "Inbox" shows "卡片已移动到 Inbox"; showSnackbar suspends until the message is
    // dismissed or times out.
    snackbarHostState.showSnackbar("卡片已移动到 $folder")
}
