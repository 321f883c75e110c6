package com.galravia.memflow.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.GoogleDriveMobileSync
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Connect and sync now always report back; the automatic syncs stay silent unless the user set
 * them off directly (a forced push, or a consent screen they went through).
 */
internal fun shouldShowDriveFeedback(action: DriveSyncAction, explicitTrigger: Boolean): Boolean = when (action) {
    DriveSyncAction.ConnectAndSync, DriveSyncAction.SyncNow -> true
    DriveSyncAction.AutoSilent, DriveSyncAction.PushAfterSave -> explicitTrigger
}

/**
 * A granted token goes straight to runDriveSync. An answer that needs consent is launched through
 * driveAuthLauncher; its result reaches DriveAuthSync with pendingDriveAction telling what to run.
 */
internal suspend fun requestDriveAuthorization(
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>,
    action: DriveSyncAction,
    force: Boolean = false,
) {
    val showFeedback = shouldShowDriveFeedback(action, explicitTrigger = force)
    runCatching {
        val authorization = driveSync.authorize()
        val pendingIntent = authorization.pendingIntent
        if (pendingIntent != null) {
            pendingDriveAction.value = action
            driveAuthLauncher.launch(IntentSenderRequest.Builder(pendingIntent.intentSender).build())
            return
        }
        if (action == DriveSyncAction.ConnectAndSync) viewModel.saveDriveSyncEnabled(true)
        runDriveSync(
            driveSync = driveSync,
            viewModel = viewModel,
            snackbarHostState = snackbarHostState,
            driveInitialUploadDone = driveInitialUploadDone,
            token = authorization.token ?: error("未获得 Google Drive 授权"),
            showFeedback = showFeedback,
            skipUpload = false,
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        if (showFeedback) snackbarHostState.showSnackbar(error.message ?: "Google Drive 同步失败")
    }
}

/**
 * The bundle with the newer updated_at wins: a newer Drive bundle is imported with the images it
 * names that this device lacks, otherwise the local one is uploaded (unless skipUpload). The first
 * sync always leaves a bundle on Drive. Failures are thrown to the caller, which decides whether to
 * show them.
 */
internal suspend fun runDriveSync(
    driveSync: GoogleDriveMobileSync,
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
    driveInitialUploadDone: State<Boolean>,
    token: String,
    showFeedback: Boolean,
    skipUpload: Boolean,
) {
    val localJson = viewModel.exportDriveBundleJson()
    val files = driveSync.listFiles(token)
    val remoteJson = driveSync.downloadBundle(token, files)
    val localAt = bundleUpdatedAt(localJson)
    val remoteAt = remoteJson?.let(::bundleUpdatedAt)
    val message = when {
        remoteJson != null && remoteAt != null && (localAt == null || remoteAt > localAt) -> {
            viewModel.importDriveBundleJson(remoteJson)
            driveSync.downloadImages(token, remoteJson, files)
            "已从 Google Drive 同步最新卡片"
        }
        remoteJson == null || !driveInitialUploadDone.value || (!skipUpload && remoteAt != localAt) -> {
            driveSync.uploadBundle(token, localJson, files)
            "已上传到 Google Drive"
        }
        else -> "Google Drive 已是最新"
    }
    if (!driveInitialUploadDone.value) viewModel.saveDriveInitialUploadDone(true)
    viewModel.saveDriveLastSyncAt(Instant.now().toString())
    if (showFeedback) snackbarHostState.showSnackbar(message)
}

private fun bundleUpdatedAt(json: String): Instant? =
    runCatching { Instant.parse(JSONObject(json).optString("updated_at")) }.getOrNull()

/** A silent push after a change, only while automatic sync is on. */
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
) {
    if (!driveSyncEnabled.value) return
    scope.launch {
        requestDriveAuthorization(
            driveSync = driveSync,
            driveAuthLauncher = driveAuthLauncher,
            viewModel = viewModel,
            snackbarHostState = snackbarHostState,
            driveInitialUploadDone = driveInitialUploadDone,
            pendingDriveAction = pendingDriveAction,
            action = DriveSyncAction.PushAfterSave,
            force = force,
        )
    }
}
