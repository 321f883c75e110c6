/*
 * Applies one AI conversation turn to an existing card. The prompt, the card's source text, image
 * and current draft, and the earlier history go to converseToDraft. The returned draft overwrites
 * the card, a Drive auto-sync is triggered, a confirmation is shown, and the model's reply is
 * returned for display.
 */
package com.galravia.memflow.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.data.GoogleDriveMobileSync
import com.galravia.memflow.data.MemoryCard

import kotlinx.coroutines.CoroutineScope

internal suspend fun MemFlowReplyUpdate(
    prompt: String,
    card: MemoryCard,
    history: List<AiConversationMessage>,
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    driveSyncEnabled: State<Boolean>,
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>
): String {
    val sourceText = card.sourceText
    val imageUri = card.imageUri
    // A null image URI reaches the conversation as an empty string, while applyDraftToCard below
    // still gets the original nullable value.
    val interaction = viewModel.converseToDraft(
        userMessage = prompt,
        rawInput = sourceText,
        imageUri = imageUri.orEmpty(),
        currentDraft = card.toDraft(),
        history = history
    )
    // The card keeps its own folder and source text; the prompt only steers the draft and is never
    // stored as raw input.
    viewModel.applyDraftToCard(
        original = card,
        draft = interaction.draft,
        rawInput = sourceText,
        imageUri = imageUri,
        folder = card.folder
    )
    // force = false keeps this push silent, as after every other save.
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
    // showSnackbar suspends until the message is dismissed, so the reply is returned only after
    // that.
    snackbarHostState.showSnackbar("已更新当前卡片，并自动存档旧版本")
    // A blank reply falls back to a fixed confirmation, so the caller never receives an empty or
    // blank string.
    return interaction.reply.ifBlank { "已按你的要求更新当前卡片。" }
}
