/*
 * Removes a folder, identified only by its String name, and sends its cards to the recycle bin. It
 * then requests a non-forced automatic Drive sync and shows a confirmation, in that order within
 * one suspend call.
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

/* 删除文件夹并将其中卡片移入回收站，再触发自动同步与成功提示。 */
internal suspend fun deleteFolderAndNotify(
    viewModel: MemFlowViewModel,
    folder: String,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    driveSyncEnabled: State<Boolean>,
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>,
) {
    // The folder change comes first, so the sync request and the message follow a call that has
    // already returned.
    viewModel.deleteFolderMovingCardsToTrashNow(folder)
    // The caller's scope, sync states, launcher and pending-action holder pass straight through,
    // with force = false.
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
    // Suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar("文件夹已删除，卡片已移入回收站")
}
