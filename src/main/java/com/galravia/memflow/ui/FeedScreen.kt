/*
 * Shows one card at a time from the view model's cards, filtered to the chosen folders and kept in
 * store order or put in a shuffle fixed by a seed. The screen's position and modes come from
 * viewModel.feedSession once, or when a new launch nonce arrives, and are written back through
 * feedSessionSaver after every change. The grade buttons review the card and move on to the next
 * one. Marks and inline edits are saved through helpers that also start a Drive push in the view
 * model's scope. FeedBlock draws each labelled Markdown block with its own pointer handler.
 */
package com.galravia.memflow.ui

import android.view.GestureDetector
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.FeedSessionState
import com.galravia.memflow.data.GoogleDriveMobileSync
import com.galravia.memflow.data.MemoryCard
import com.galravia.memflow.data.ReviewAction
import kotlin.random.Random
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * The review feed: one card at a time from the chosen folders, lowest mastery first or in a seeded
 * shuffle. The cover's double tap reveals, the card's double tap marks, a long press edits in place.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun FeedScreen(
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    driveSyncEnabled: State<Boolean>,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>,
    feedNavigationVisible: MutableState<Boolean>,
    onCurrentCardChange: (MemoryCard?) -> Unit,
) {
    // This scope ends when FeedScreen leaves composition, so it is used only for snackbars,
    // gestures and the inline save.
    val scope = rememberCoroutineScope()
    // The automatic sync after a change runs in the view model's scope, so leaving the tab does not cancel it.
    val saveScope = viewModel.viewModelScope
    val context = LocalContext.current
    // The context builds the Android GestureDetector; the root view lets cancel and save clear the
    // focused text field.
    val rootView = LocalView.current
    val cards by viewModel.cards.collectAsState()
    val folders by viewModel.folders.collectAsState()
    // Remembered per view model, so the save loop below always collects into the same saver.
    val saveSession = remember(viewModel) { feedSessionSaver(viewModel) }

    // Until the first stored session is applied, card stays null and nothing is saved, so defaults
    // never overwrite the stored position and the first card never flashes before it.
    var restored by remember { mutableStateOf(false) }
    // "全部" stands for every folder. selectedFolder names the single folder when one is chosen, and
    // toggleFolder and studyOnly keep it in step with selectedFolders.
    var selectedFolder by remember { mutableStateOf("全部") }
    var selectedFolders by remember { mutableStateOf(emptyList<String>()) }
    var randomMode by remember { mutableStateOf(false) }
    // Random(randomSeed) gives the same order for the same seed, so a restored session finds its
    // shuffle again.
    var randomSeed by remember { mutableIntStateOf(0) }
    // Null, or an id missing from the current order, falls back to the first card.
    var currentCardId by remember { mutableStateOf<Long?>(null) }
    val launchNonce = remember { mutableLongStateOf(0L) }
    // These stay MutableState objects rather than delegates because the tap handlers and
    // saveInlineEdit receive the states themselves and write to them.
    val revealAnswer = remember { mutableStateOf(false) }
    val inlineEditMode = remember { mutableStateOf(false) }
    val focusedBlock = remember { mutableStateOf<FeedEditableBlock?>(null) }
    val isSavingInlineEdit = remember { mutableStateOf(false) }
    var optionsOpen by remember { mutableStateOf(false) }
    // Each increment replays the fog. A progress of 1 means no fog, and the card's draw step below
    // covers it more as progress falls.
    val fogNonce = remember { mutableIntStateOf(0) }
    val fogProgress = remember { Animatable(1f) }
    // The nonce starts at 0 and only a mark raises it, so the pulse runs once per mark.
    val markCelebrationNonce = remember { mutableIntStateOf(0) }
    val celebration = remember { Animatable(0f) }

    // The stored session is taken at start, and again whenever another screen launches the feed
    // with a new launchNonce; the feed's own saves carry its nonce and are not taken back.
    LaunchedEffect(viewModel) {
        // filterNotNull waits until the store holds a session.
        viewModel.feedSession.filterNotNull().collect { session ->
            if (restored && session.launchNonce == launchNonce.longValue) return@collect
            selectedFolder = session.selectedFolder
            selectedFolders = session.selectedFolders
            randomMode = session.randomMode
            randomSeed = session.randomSeed
            currentCardId = session.currentCardId
            revealAnswer.value = session.revealAnswer
            inlineEditMode.value = session.inlineEditMode
            launchNonce.longValue = session.launchNonce
            // Set last, after every field has taken the stored value, so the save loop starts from
            // the restored state.
            restored = true
        }
    }
    // Saved on every change once restored; the assistant fields stay as the store has them.
    LaunchedEffect(restored) {
        if (!restored) return@LaunchedEffect
        // snapshotFlow emits again whenever a state read inside changes; revealing the answer, for
        // example, writes a copy with revealAnswer = true. The copy starts from the store's
        // current value, so fields not listed here are kept.
        snapshotFlow {
            (viewModel.feedSession.value ?: FeedSessionState()).copy(
                selectedFolder = selectedFolder,
                selectedFolders = selectedFolders,
                randomMode = randomMode,
                randomSeed = randomSeed,
                currentCardId = currentCardId,
                revealAnswer = revealAnswer.value,
                inlineEditMode = inlineEditMode.value,
                launchNonce = launchNonce.longValue,
            )
        }.collect(saveSession)
    }
    // Keyed on the nonce, so each increment cancels any fog still running and starts it again.
    LaunchedEffect(fogNonce.intValue) { animateFog(fogProgress, fogNonce) }
    LaunchedEffect(markCelebrationNonce.intValue) {
        // Skips the initial 0, so the badge does not pulse when the screen first appears.
        if (markCelebrationNonce.intValue == 0) return@LaunchedEffect
        // The badge scale is 1 + 0.5 × celebration, so it jumps to 1.5× and shrinks back to 1×
        // over 700 ms.
        celebration.snapTo(1f)
        celebration.animateTo(0f, tween(700))
    }
    // Reviewing folds the bottom navigation away; MemFlowApp's handle brings it back.
    LaunchedEffect(revealAnswer.value) {
        // This only hides the bar; nothing in this screen shows it again.
        if (revealAnswer.value) feedNavigationVisible.value = false
    }

    // An empty list (or only "全部") means every folder.
    val activeFolders = selectedFolders.ifEmpty { listOf(selectedFolder).filter { it != "全部" } }
    // Lists compare by content, so the activeFolders list rebuilt on each composition does not
    // recompute the order while the same folders stay chosen.
    val ordered = remember(cards, activeFolders, randomMode, randomSeed) {
        // A card with a blank folder counts as "未分类", so choosing that name picks those cards.
        val inFolders = cards.filter { activeFolders.isEmpty() || it.folder.ifBlank { "未分类" } in activeFolders }
        // Sorting by id first makes the shuffle depend only on the seed and the set of cards, not
        // on the order they arrive in.
        if (randomMode) inFolders.sortedBy { it.id }.shuffled(Random(randomSeed)) else inFolders
    }
    // indexOfFirst gives -1 for an unknown id, for example after a folder switch, and the coerce
    // turns that into the first card.
    val index = ordered.indexOfFirst { it.id == currentCardId }.coerceAtLeast(0)
    val card = if (restored) ordered.getOrNull(index) else null
    // Writing the shown card's id back turns the fallback to the first card into the stored
    // position. The parent hears about every card change, including null.
    LaunchedEffect(card) {
        if (card != null) currentCardId = card.id
        onCurrentCardChange(card)
    }

    fun grade(action: ReviewAction) {
        val reviewed = card ?: return
        viewModel.reviewCard(reviewed, action)
        // The next id is taken from the current order and wraps to the first card after the last.
        // With 3 cards at index 2 it goes back to index 0; ordered is non-empty here because card
        // came from it.
        currentCardId = (ordered.getOrNull(index + 1) ?: ordered.first()).id
        // The next card starts covered, out of edit mode and with no block focused.
        revealAnswer.value = false
        inlineEditMode.value = false
        focusedBlock.value = null
    }
    fun toggleFolder(name: String) {
        // This builds on activeFolders, not selectedFolders, so a single folder chosen by name is
        // kept. With folder A chosen by name, ticking B gives [A, B]. Unticking the last folder
        // leaves an empty list, which means every folder.
        selectedFolders = if (name in activeFolders) activeFolders - name else activeFolders + name
        // One folder is named; none or several fall back to "全部".
        selectedFolder = selectedFolders.singleOrNull() ?: "全部"
    }
    fun studyOnly(name: String) {
        // Choosing "全部" clears the list, so every folder counts again.
        selectedFolders = if (name == "全部") emptyList() else listOf(name)
        selectedFolder = name
        optionsOpen = false
        scope.launch { notifyFolderRefreshStarted(snackbarHostState, name) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The counter is 1-based: the first of 12 cards reads "1 / 12".
            Text(
                if (ordered.isEmpty()) "刷卡" else "${index + 1} / ${ordered.size}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium
            )
            TextButton(
                onClick = { optionsOpen = !optionsOpen },
                modifier = Modifier.appGuideAnchor(AppGuideAnchor.FeedOptionsButton, active = true)
            ) {
                Icon(Icons.Rounded.Tune, contentDescription = "刷卡选项")
                Text("设置")
            }
        }

        if (optionsOpen) {
            Card {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("要刷的文件夹", fontWeight = FontWeight.Bold)
                    // The name studies only that folder at once; the box adds it to a mix.
                    TextButton(onClick = FogSelectFolderAction(::studyOnly, "全部", fogNonce)) { Text("全部") }
                    folders.forEach { name ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = name in activeFolders,
                                onCheckedChange = { SelectFolderAction(::toggleFolder, name)() }
                            )
                            TextButton(onClick = FogSelectFolderAction(::studyOnly, name, fogNonce)) { Text(name) }
                        }
                    }
                    Text("顺序", fontWeight = FontWeight.Bold)
                    listOf(false to "顺序刷", true to "随机刷").forEach { (random, label) ->
                        Row(
                            modifier = Modifier.selectable(selected = randomMode == random, onClick = {
                                // Each switch to random draws a new seed, so the shuffle changes.
                                if (random) randomSeed = Random.nextInt()
                                randomMode = random
                            }),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick is null so that the row's selectable handles the click for
                            // both the button and its label.
                            RadioButton(selected = randomMode == random, onClick = null)
                            Text(label)
                        }
                    }
                    // Closes the options, replays the fog over the card and names in a snackbar
                    // the folders now being studied.
                    Button(onClick = {
                        optionsOpen = false
                        fogNonce.intValue += 1
                        scope.launch {
                            if (activeFolders.isEmpty()) {
                                notifyFolderRefreshStarted(snackbarHostState, "全部")
                            } else {
                                notifySelectedFoldersRefreshStarted(snackbarHostState, activeFolders)
                            }
                        }
                    }) { Text("开始刷") }
                }
            }
        }

        // Before the session is restored nothing is shown, not even the empty message.
        if (card == null) {
            if (restored) Text("这里还没有卡片，去新建或换个文件夹吧。", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // A local copy lets a double tap show the mark at once. The effect below resets it
            // whenever the stored card's mark changes, and remember starts it again for each new
            // card.
            val isMarked = remember(card.id) { mutableStateOf(card.isMarked) }
            LaunchedEffect(card.isMarked) { isMarked.value = card.isMarked }
            // The save and the Drive push run in saveScope. Only marking, not unmarking, shows the
            // follow-up snackbar.
            val onToggleMark: suspend (MemoryCard, Boolean) -> Unit = { target, marked ->
                updateCardMarkAndSync(
                    target, marked, viewModel, saveScope, driveSyncEnabled, driveSync, driveAuthLauncher,
                    snackbarHostState, driveInitialUploadDone, pendingDriveAction
                )
                if (marked) notifyMarkedForEnhancement(snackbarHostState)
            }
            // Rebuilt for each card, so the listener always acts on the card now shown.
            val markDetector = remember(card) {
                GestureDetector(context, MarkGestureListener(scope, isMarked, markCelebrationNonce, onToggleMark, card))
            }
            val coverSource = remember { MutableInteractionSource() }
            // Remembered without keys: the handlers hold the state objects themselves, which stay
            // the same, so they always read current values.
            val coverTap = remember { CoverTapHandler(scope, coverSource, revealAnswer, inlineEditMode) }
            val readModeTap = remember { ReadModeTapHandler(inlineEditMode, focusedBlock) }
            val cueTap = remember { CueTapHandler(inlineEditMode, focusedBlock) }
            val summaryTap = remember { SummaryTapHandler(inlineEditMode, focusedBlock) }
            val answerTap = remember { DefaultEditTapHandler(inlineEditMode, focusedBlock) }
            val pitfallTap = remember { PitfallTapHandler(inlineEditMode, focusedBlock) }
            // Keyed on the card and on edit mode, so opening edit mode or moving to another card
            // seeds the buffers from the stored card again. Cancel therefore throws the typed text
            // away.
            val editCue = remember(card.id, inlineEditMode.value) { mutableStateOf(card.cueQuestion) }
            val editSummary = remember(card.id, inlineEditMode.value) { mutableStateOf(card.summary) }
            val editAnswer = remember(card.id, inlineEditMode.value) { mutableStateOf(card.answer) }
            val editPitfall = remember(card.id, inlineEditMode.value) { mutableStateOf(card.pitfall) }
            val fogColor = MaterialTheme.colorScheme.surface

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .appGuideAnchor(AppGuideAnchor.FeedCard, active = true)
                    .pointerInput(inlineEditMode.value, readModeTap)
                    .drawWithContent {
                        drawContent()
                        // The overlay's alpha is 1 − progress: at 0.25 progress the surface colour
                        // covers the card at 0.75 alpha, and at 1 nothing is drawn.
                        if (fogProgress.value < 1f) drawRect(fogColor, alpha = 1f - fogProgress.value)
                    }
            ) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The card's face: a double tap here marks or unmarks it.
                    Column(
                        modifier = Modifier.fillMaxWidth().pointerInteropFilter { markDetector.onTouchEvent(it) },
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                card.folder.ifBlank { "未分类" },
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelLarge
                            )
                            if (isMarked.value) {
                                Text(
                                    "★ 待强化",
                                    modifier = Modifier.graphicsLayer {
                                        scaleX = 1f + celebration.value * 0.5f
                                        scaleY = 1f + celebration.value * 0.5f
                                    },
                                    color = MaterialTheme.colorScheme.tertiary,
                                    style = MaterialTheme.typography.labelLarge
                                )
                            }
                        }
                        Text(card.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        ImagePreview(card.imageUri)
                        CardCreatorSignature(card.createdBy)
                    }

                    if (inlineEditMode.value) {
                        // requestFocus is true only for the block whose tap opened edit mode.
                        listOf(
                            Triple(FeedEditableBlock.Cue, "提示问题", editCue),
                            Triple(FeedEditableBlock.Summary, "摘要", editSummary),
                            Triple(FeedEditableBlock.Answer, "答案", editAnswer),
                            Triple(FeedEditableBlock.Pitfall, "常见误区", editPitfall),
                        ).forEach { (block, label, state) ->
                            MarkdownEditableField(
                                value = state.value,
                                onValueChange = { state.value = it },
                                label = label,
                                minLines = 2,
                                requestFocus = focusedBlock.value == block
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Leaving edit mode without saving resets the buffers, because they
                            // are keyed on the mode.
                            OutlinedButton(onClick = {
                                clearCurrentInputFocus(rootView)
                                focusedBlock.value = null
                                inlineEditMode.value = false
                            }) { Text("取消") }
                            // The button is disabled while a save runs, so a second tap cannot
                            // send the same edit twice.
                            Button(enabled = !isSavingInlineEdit.value, onClick = {
                                scope.launch {
                                    try {
                                        saveInlineEdit(
                                            rootView,
                                            { edited ->
                                                updateCardAndNotify(
                                                    edited, viewModel, snackbarHostState, saveScope, driveSyncEnabled,
                                                    driveSync, driveAuthLauncher, driveInitialUploadDone, pendingDriveAction
                                                )
                                            },
                                            card, isSavingInlineEdit, focusedBlock,
                                            editCue, editAnswer, editSummary, editPitfall, inlineEditMode
                                        )
                                    } catch (error: Exception) {
                                        // On a failure the flag is reset here, so the button works
                                        // again, and the error is shown in a snackbar.
                                        isSavingInlineEdit.value = false
                                        notifyCardUpdateFailed(snackbarHostState, error)
                                    }
                                }
                            }) { Text(if (isSavingInlineEdit.value) "保存中…" else "保存") }
                        }
                    } else {
                        // The cue question always shows; the answer stays under the cover until
                        // revealAnswer is set.
                        FeedBlock("提示问题", card.cueQuestion, cueTap)
                        if (!revealAnswer.value) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(120.dp)
                                    .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(20.dp))
                                    .indication(coverSource, ripple())
                                    .pointerInput(Unit, coverTap),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("双击查看答案", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        } else {
                            // Summary and pitfall appear only when they have text; the answer
                            // block always shows, even when empty.
                            if (card.summary.isNotBlank()) {
                                FeedBlock("摘要", card.summary, summaryTap)
                            }
                            FeedBlock("答案", card.answer, answerTap)
                            if (card.pitfall.isNotBlank()) {
                                FeedBlock("常见误区", card.pitfall, pitfallTap)
                            }
                            // Each button grades the card and moves straight on to the next.
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                listOf(
                                    ReviewAction.FORGET to "忘记",
                                    ReviewAction.ALMOST to "模糊",
                                    ReviewAction.REMEMBER to "记得",
                                ).forEach { (action, label) ->
                                    FilledTonalButton(onClick = { grade(action) }, modifier = Modifier.weight(1f)) { Text(label) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One labelled answer block, rendered as Markdown; its handler starts editing on a long press. */
@Composable
private fun FeedBlock(label: String, text: String, handler: PointerInputEventHandler) {
    // Keyed on Unit: the handlers passed in are remembered once in FeedScreen and read edit mode
    // from shared state, so they need no restart.
    Column(
        modifier = Modifier.fillMaxWidth().pointerInput(Unit, handler),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        MarkdownContent(text)
    }
}
