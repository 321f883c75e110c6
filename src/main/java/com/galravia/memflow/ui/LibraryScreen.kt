/*
 * Shows the card library and turns taps into view-model changes. Cards, folders, trash and the
 * feed session are collected from the view model, and cards are grouped into one bucket per folder
 * name. A set of remembered local fields picks both the view and the open dialog: the main column
 * is chosen by priority, and each dialog appears after it whenever its field is non-null or true.
 * Dialog buttons clear their own field first and then launch a helper in the view model's scope.
 * Each helper receives the snackbar and Drive-sync parameters.
 */
package com.galravia.memflow.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.FeedSessionState
import com.galravia.memflow.data.GoogleDriveMobileSync
import com.galravia.memflow.data.MemoryCard
import com.galravia.memflow.ui.theme.MemFlowDialogShape
import com.galravia.memflow.ui.theme.MemFlowFieldShape
import kotlinx.coroutines.launch

/**
 * 卡片库：顶部全文搜索，下面是文件夹、文件夹里的卡片、卡片详情和回收站。
 * An open card fills the screen until 返回; the query, the open folder and the trash view wait behind it.
 */
@Composable
internal fun LibraryScreen(
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    driveSyncEnabled: State<Boolean>,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>,
    selectedTab: MutableState<AppTab>,
) {
    // Leaving the tab ends this screen; the changes, the sync they start and the folder notice run
    // in the view model's scope so they are not cancelled with it.
    val scope = viewModel.viewModelScope
    // Each flow is collected as state, so any emission recomposes the screen and recomputes
    // everything derived below.
    val cards by viewModel.cards.collectAsState()
    val folders by viewModel.folders.collectAsState()
    val trashCards by viewModel.trashCards.collectAsState()
    val feedSession by viewModel.feedSession.collectAsState()
    // Buckets follow the order of `folders`, and a card with a blank folder counts as 未分类. For
    // example, cards with folders "" and "数学" fall into the 未分类 and 数学 buckets. A card whose
    // folder is absent from `folders` appears in no bucket. The grouping is not remembered, so it
    // reruns on every recomposition.
    val buckets = folders.map { name -> FolderBucket(name, cards.filter { it.folder.ifBlank { "未分类" } == name }) }

    // These use `remember`, not `rememberSaveable`, so the query, the open folder and any
    // half-typed name are lost when the screen leaves composition.
    var query by remember { mutableStateOf("") }
    var openFolder by remember { mutableStateOf<String?>(null) }
    // Only the id is held. The card itself is resolved from the live list on each recomposition,
    // so edits show at once.
    var openCardId by remember { mutableStateOf<Long?>(null) }
    var showTrash by remember { mutableStateOf(false) }
    var editingCard by remember { mutableStateOf<MemoryCard?>(null) }
    var movingCard by remember { mutableStateOf<MemoryCard?>(null) }
    var creatingFolder by remember { mutableStateOf(false) }
    var renamingFolder by remember { mutableStateOf<String?>(null) }
    var deletingFolder by remember { mutableStateOf<String?>(null) }
    var nameInput by remember { mutableStateOf("") }
    // When the open card leaves `cards` (deleted or moved to trash), this becomes null and the
    // screen falls back to the trash view or the list without any extra code.
    val openCard = cards.firstOrNull { it.id == openCardId }

    // Points the feed session at the folder, then switches to the feed; the snackbar is awaited last.
    fun reviewFolder(folder: String) {
        // The existing session is copied, or a default one if none exists. `currentCardId` is
        // reset so the feed does not resume an old card. `launchNonce` takes the current time, so
        // reviewing the same folder twice still yields a session value unequal to the last.
        viewModel.saveFeedSession(
            (feedSession ?: FeedSessionState()).copy(
                selectedFolder = folder,
                selectedFolders = listOf(folder),
                currentCardId = null,
                revealAnswer = false,
                inlineEditMode = false,
                launchNonce = System.currentTimeMillis(),
            )
        )
        // The tab switches only after the session has been handed to the view model, so the feed
        // sees the new folder selection.
        selectedTab.value = AppTab.Feed
        scope.launch { notifyFolderRefreshStarted(snackbarHostState, folder) }
    }

    // The whole column scrolls as one. A long folder list or card body therefore scrolls together
    // with its buttons and headers.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (openCard != null) {
            // Only the open card is cleared. The query, the open folder and the trash flag are
            // untouched, so the same view reappears.
            TextButton(onClick = { openCardId = null }) { Text("← 返回") }
            Text(openCard.title, style = MaterialTheme.typography.titleLarge)
            Text(
                "文件夹：${openCard.folder.ifBlank { "未分类" }}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Tapping a block opens the editor for the whole card.
            LibraryEditableBlock.entries.forEach { block ->
                val text = block.textOf(openCard)
                // Blank blocks are skipped, so a card with no pitfall shows no 常见误区 header.
                if (text.isNotBlank()) {
                    Column(Modifier.fillMaxWidth().clickable { editingCard = openCard }) {
                        Text(block.label, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                        MarkdownContent(text)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { editingCard = openCard }) { Text("编辑") }
                OutlinedButton(onClick = { movingCard = openCard }) { Text("移动") }
                // The detail view is closed before the delete starts. The captured `openCard`
                // value is passed on, so the coroutine does not depend on the cleared id.
                OutlinedButton(onClick = {
                    openCardId = null
                    scope.launch {
                        deleteCardAndNotify(viewModel, openCard, snackbarHostState, scope, driveSyncEnabled, driveSync, driveAuthLauncher, driveInitialUploadDone, pendingDriveAction)
                    }
                }) { Text("删除") }
            }
            // A blank folder is normalized to 未分类 here as well, so the feed is pointed at the same
            // bucket name the list uses.
            TextButton(onClick = { reviewFolder(openCard.folder.ifBlank { "未分类" }) }) { Text("刷这个文件夹") }
        } else if (showTrash) {
            TextButton(onClick = { showTrash = false }) { Text("← 返回") }
            Text("回收站", style = MaterialTheme.typography.titleLarge)
            if (trashCards.isEmpty()) Text("回收站是空的")
            trashCards.forEach { card ->
                Column(Modifier.fillMaxWidth()) {
                    Text(card.title, style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // No local state changes here. The row disappears when `trashCards`
                        // re-emits without the card.
                        TextButton(onClick = {
                            scope.launch {
                                restoreCardAndNotify(viewModel, card, snackbarHostState, scope, driveSyncEnabled, driveSync, driveAuthLauncher, driveInitialUploadDone, pendingDriveAction)
                            }
                        }) { Text("恢复") }
                        TextButton(onClick = {
                            scope.launch {
                                permanentlyDeleteCardAndNotify(viewModel, card, snackbarHostState, scope, driveSyncEnabled, driveSync, driveAuthLauncher, driveInitialUploadDone, pendingDriveAction)
                            }
                        }) { Text("彻底删除") }
                    }
                    HorizontalDivider()
                }
            }
        } else {
            // The search field stays on top even while a folder is open. Hits from every folder
            // replace the folder section as soon as the query is non-blank.
            Column(
                modifier = Modifier.appGuideAnchor(AppGuideAnchor.LibrarySearchSection, active = true),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("搜索标题、问题、答案、标签、原文") },
                    singleLine = true,
                    shape = MemFlowFieldShape
                )
                if (query.isNotBlank()) {
                    // Matching and ranking happen in `searchLibraryCards`. The search reruns on
                    // every recomposition, not only when the query changes.
                    val hits = searchLibraryCards(cards, query)
                    Text(
                        if (hits.isEmpty()) "没有找到相关卡片" else "找到 ${hits.size} 张卡片",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Opening a hit keeps the query, so 返回 lands back on the same result list.
                    hits.forEach { hit ->
                        Column(Modifier.fillMaxWidth().clickable { openCardId = hit.card.id }.padding(vertical = 4.dp)) {
                            Text(hit.card.title, style = MaterialTheme.typography.titleMedium)
                            Text(hit.snippet, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            // While a query is typed its hits stand in place of the folders.
            if (query.isBlank()) Column(
                modifier = Modifier.appGuideAnchor(AppGuideAnchor.LibraryFoldersSection, active = true),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The delegated state is copied into a local so the null check below can
                // smart-cast it.
                val folder = openFolder
                val bucket = buckets.firstOrNull { it.name == folder }
                // If the open folder has vanished from `buckets`, for example after a rename or
                // delete, the folder list is shown again even though `openFolder` is still set.
                if (folder != null && bucket != null) {
                    TextButton(onClick = { openFolder = null }) { Text("← 全部文件夹") }
                    Text(folder, style = MaterialTheme.typography.titleLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { reviewFolder(folder) }) { Text("刷这个文件夹") }
                        // The name field starts out holding the current name, so a rename edits it
                        // rather than retyping it.
                        OutlinedButton(onClick = { nameInput = folder; renamingFolder = folder }) { Text("重命名") }
                        // 未分类 cannot be deleted, as the store rules.
                        if (folder != "未分类") {
                            OutlinedButton(onClick = { deletingFolder = folder }) { Text("删除文件夹") }
                        }
                    }
                    if (bucket.cards.isEmpty()) Text("这个文件夹还没有卡片")
                    bucket.cards.forEach { card ->
                        Column(Modifier.fillMaxWidth().clickable { openCardId = card.id }.padding(vertical = 4.dp)) {
                            Text(card.title, style = MaterialTheme.typography.titleMedium)
                            Text(card.cueQuestion, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                        }
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("文件夹", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        // The name field is cleared because it is shared with the rename dialog
                        // and may still hold an old name.
                        TextButton(onClick = { nameInput = ""; creatingFolder = true }) { Text("新建文件夹") }
                    }
                    buckets.forEach { bucket ->
                        Column(Modifier.fillMaxWidth().clickable { openFolder = bucket.name }.padding(vertical = 6.dp)) {
                            Text(bucket.name, style = MaterialTheme.typography.titleMedium)
                            Text(
                                "${bucket.cards.size} 张" + (bucket.cards.firstOrNull()?.let { " · ${it.title}" } ?: ""),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1
                            )
                        }
                        HorizontalDivider()
                    }
                    TextButton(onClick = { showTrash = true }) { Text("回收站（${trashCards.size}）") }
                }
            }
        }
    }

    // The editor dialog closes before the save runs. A fresh `SaveCardAction` is built with the
    // screen's collaborators and invoked with the edited card.
    editingCard?.let { card ->
        CardEditorDialog(
            card = card,
            onDismiss = { editingCard = null },
            onSave = { updated ->
                editingCard = null
                scope.launch {
                    SaveCardAction(
                        viewModel = viewModel,
                        scope = scope,
                        driveSyncEnabled = driveSyncEnabled,
                        driveSync = driveSync,
                        driveAuthLauncher = driveAuthLauncher,
                        snackbarHostState = snackbarHostState,
                        driveInitialUploadDone = driveInitialUploadDone,
                        pendingDriveAction = pendingDriveAction,
                    )(updated)
                }
            },
            onAskAi = {}
        )
    }

    movingCard?.let { card ->
        val current = card.folder.ifBlank { "未分类" }
        AlertDialog(
            onDismissRequest = { movingCard = null },
            title = { Text("移动到文件夹") },
            text = {
                Column {
                    // If the card's own folder is the only one, no targets are listed and only 取消
                    // remains.
                    folders.filter { it != current }.forEach { target ->
                        TextButton(onClick = {
                            movingCard = null
                            scope.launch {
                                moveCardToFolderAndNotify(viewModel, card, target, snackbarHostState, scope, driveSyncEnabled, driveSync, driveAuthLauncher, driveInitialUploadDone, pendingDriveAction)
                            }
                        }) { Text("→ $target") }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { movingCard = null }) { Text("取消") } },
            shape = MemFlowDialogShape
        )
    }

    // A single dialog serves both create and rename. A null `renamingFolder` selects create mode.
    if (creatingFolder || renamingFolder != null) {
        val oldName = renamingFolder
        // Both flags are reset in one lambda, so closing from either mode leaves neither dialog
        // open.
        val close = { creatingFolder = false; renamingFolder = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (oldName == null) "新建文件夹" else "重命名文件夹") },
            text = {
                OutlinedTextField(
                    value = nameInput,
                    onValueChange = { nameInput = it },
                    label = { Text("文件夹名称") },
                    singleLine = true,
                    shape = MemFlowFieldShape
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val name = nameInput.trim()
                        close()
                        scope.launch {
                            // The confirm button is enabled only for a non-blank field, and the
                            // value is trimmed, so `name` is never empty here.
                            if (oldName == null) {
                                CreateFolderAction(viewModel, name, snackbarHostState, scope, driveSyncEnabled, driveSync, driveAuthLauncher, driveInitialUploadDone, pendingDriveAction)()
                            } else {
                                // The open folder follows the new name before the rename runs.
                                // Without this, the bucket lookup would fail and the view would
                                // drop back to the folder list.
                                if (openFolder == oldName) openFolder = name
                                RenameFolderAction(viewModel, oldName, name, snackbarHostState, scope, driveSyncEnabled, driveSync, driveAuthLauncher, driveInitialUploadDone, pendingDriveAction)()
                            }
                        }
                    },
                    enabled = nameInput.isNotBlank()
                ) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = close) { Text("取消") } },
            shape = MemFlowDialogShape
        )
    }

    // The dialog offers trash plus one button per other folder. The chosen target is passed to
    // `deleteWith`.
    deletingFolder?.let { folder ->
        val close = { deletingFolder = null }
        // Each choice closes the folder view first; the store drops the folder either way.
        fun deleteWith(target: String?) {
            close()
            openFolder = null
            scope.launch {
                // A null target sends the folder's cards to the trash. Any other value moves them
                // into that folder.
                if (target == null) {
                    deleteFolderAndNotify(viewModel, folder, snackbarHostState, scope, driveSyncEnabled, driveSync, driveAuthLauncher, driveInitialUploadDone, pendingDriveAction)
                } else {
                    deleteFolderToFolderAndNotify(viewModel, folder, target, snackbarHostState, scope, driveSyncEnabled, driveSync, driveAuthLauncher, driveInitialUploadDone, pendingDriveAction)
                }
            }
        }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("删除文件夹「$folder」") },
            text = {
                Column {
                    Text("文件夹里的卡片怎么处理？")
                    TextButton(onClick = { deleteWith(null) }) { Text("卡片移入回收站") }
                    // The folder being deleted is excluded from the targets, while 未分类 is offered
                    // whenever it is in `folders`.
                    folders.filter { it != folder }.forEach { target ->
                        TextButton(onClick = { deleteWith(target) }) { Text("卡片移到 $target") }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = close) { Text("取消") } },
            shape = MemFlowDialogShape
        )
    }
}

/**
 * These are the Chinese headers shown above each block in the card detail view.
 */
private val LibraryEditableBlock.label: String
    get() = when (this) {
        LibraryEditableBlock.Cue -> "提示问题"
        LibraryEditableBlock.Summary -> "摘要"
        LibraryEditableBlock.Answer -> "答案"
        LibraryEditableBlock.Pitfall -> "常见误区"
    }

/**
 * Maps each block to the card field it displays. The detail view walks `entries`, so blocks appear
 * in the enum's declaration order.
 */
private fun LibraryEditableBlock.textOf(card: MemoryCard): String = when (this) {
    LibraryEditableBlock.Cue -> card.cueQuestion
    LibraryEditableBlock.Summary -> card.summary
    LibraryEditableBlock.Answer -> card.answer
    LibraryEditableBlock.Pitfall -> card.pitfall
}
