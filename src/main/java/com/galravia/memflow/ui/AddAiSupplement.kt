/*
 * Appends AI-supplied text to a memory card's answer under a Markdown heading, saves the changed
 * copy through the view model, requests an automatic Drive sync and then shows a confirmation
 * snackbar.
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

@Suppress("LongParameterList")
internal suspend fun addAiSupplement(
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    driveSyncEnabled: State<Boolean>,
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>,
    card: MemoryCard,
    extraText: String
) {
    // For an answer of " Foo " and extra text "Bar", the result is "Foo", a blank line, the
    // heading, a blank line, then "Bar"; the final trim removes the heading's trailing newlines
    // when the extra text is blank.
    val newAnswer = buildString {
        append(card.answer.trim())
        // A blank answer gets no separator, so the heading starts the text.
        if (card.answer.isNotBlank()) {
            append("\n\n")
        }
        append("## AI 补充\n\n")
        append(extraText.trim())
    }.trim()
    val updated = card.copy(answer = newAnswer)
    viewModel.updateCard(updated)
    // The sync is requested only after updateCard has been given the edited card.
    triggerAutoSyncAfterSave(
        scope,
        driveSyncEnabled,
        driveSync,
        driveAuthLauncher,
        viewModel,
        snackbarHostState,
        driveInitialUploadDone,
        pendingDriveAction,
        false
    )
    // showSnackbar suspends until the snackbar is dismissed, so this function returns only then.
    snackbarHostState.showSnackbar("已加入当前卡片，并自动存档旧版本")
}
