/*
 * Builds a one-page card creation flow, with a folder choice, an AI chat over source material, and
 * an editable draft, all held in remembered MutableStates. Each button launches a helper and hands
 * it the states it needs, so those helpers and the text fields work on the same values. The three
 * flags isGenerating, isOcring and isSaving combine into busy, which disables the actions while
 * any one of them runs. Saving runs in the view model's scope, while the other actions run in the
 * composition's scope.
 */
package com.galravia.memflow.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.GoogleDriveMobileSync
import com.galravia.memflow.ui.theme.MemFlowFieldShape
import kotlinx.coroutines.launch

// Folder → Chat → Edit, all three on one scrolling page; the current step's card is tinted.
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
    // The context is only used by the OCR helper.
    val context = LocalContext.current
    // This scope ends with the composition, so OCR, chat, generate, revise and image import stop
    // if the screen leaves mid-call.
    val scope = rememberCoroutineScope()
    // Saving switches to the feed, which leaves this screen; the save, its sync and the snackbar
    // run in the view model's scope so they are not cancelled with it.
    val saveScope = viewModel.viewModelScope
    // Each emission of a new folder list recomposes the chips and restarts the LaunchedEffect
    // below.
    val folders by viewModel.folders.collectAsState()
    // The AI calls read aiSettings.value, which follows the store only while it is collected.
    viewModel.aiSettings.collectAsState()
    // One conversation list is shared by the send, generate, revise and save helpers, so turns
    // from all of them appear together.
    val conversation = remember { mutableStateListOf<ConversationBubble>() }
    // The step starts at Folder and a chip tap moves it to Chat. The helpers receive the state
    // too, and it decides which card is tinted.
    val desktopStep = remember { mutableStateOf(DesktopCreateStep.Folder) }
    // This holds either the tapped chip's name or the trimmed typed name, whichever was set last.
    val folder = remember { mutableStateOf("") }
    val newFolderName = remember { mutableStateOf("") }
    val rawInput = remember { mutableStateOf("") }
    val imageUri = remember { mutableStateOf("") }
    val assistantPrompt = remember { mutableStateOf("") }
    val revisePrompt = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val cueQuestion = remember { mutableStateOf("") }
    val answer = remember { mutableStateOf("") }
    val summary = remember { mutableStateOf("") }
    val pitfall = remember { mutableStateOf("") }
    val quizQuestion = remember { mutableStateOf("") }
    val tags = remember { mutableStateOf("") }
    val createdBy = remember { mutableStateOf("") }
    val helperNote = remember { mutableStateOf("") }
    // Each flag is separate, but any one of them being true makes busy true. For example, a
    // running OCR also disables Generate, Revise and Save.
    val isGenerating = remember { mutableStateOf(false) }
    val isOcring = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val busy = isGenerating.value || isOcring.value || isSaving.value

    // Keying remember on viewModel rebuilds these wrappers only when a different view model is
    // passed.
    val converseToDraft = remember(viewModel) { ConverseToDraftReference(viewModel) }
    val generateDraft = remember(viewModel) { GenerateDraftReference(viewModel) }
    val importImage = remember(viewModel) { ImportImageReference(viewModel) }
    val ocrImage = remember(viewModel) { OcrImageReference(viewModel) }
    // The save wrapper receives saveScope and every Drive piece, so saving and the automatic sync
    // share the scope that outlives this screen.
    val saveCard = remember(viewModel) {
        SaveCardAutoSync(
            viewModel, saveScope, driveSyncEnabled, driveSync, driveAuthLauncher,
            snackbarHostState, driveInitialUploadDone, pendingDriveAction
        )
    }
    // This remember has no keys, so the wrapper keeps the snackbar and tab states from the first
    // composition.
    val showSaved = remember { ShowSavedSnackbar(snackbarHostState, selectedTab, feedNavigationVisible) }
    // GetContent returns null when the user backs out, and then nothing runs.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { importPickedImage(uri, importImage::invoke, imageUri, helperNote) }
    }

    // The first folder is picked until the user chooses one.
    LaunchedEffect(folders) {
        // The fill happens only when both fields are empty, so a later change to the folder list
        // never overrides a chip choice or a typed name. An empty list gives "".
        if (folder.value.isBlank() && newFolderName.value.isBlank()) folder.value = folders.firstOrNull().orEmpty()
    }

    // Every step sits in one vertically scrolling column, so a long draft never clips the save
    // button.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("用 AI 做一张卡片", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold)
        // The helper note line is shown only when the note has non-blank text.
        if (helperNote.value.isNotBlank()) {
            Text(helperNote.value, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
        }

        CreateStepCard(
            DesktopCreateStep.Folder,
            desktopStep.value,
            Modifier.appGuideAnchor(AppGuideAnchor.CreateFolderSection, active = true)
        ) {
            // A chip tap clears the typed name, so a stale new-folder entry cannot override the
            // chip on save.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                folders.forEach { name ->
                    FilterChip(
                        selected = folder.value == name,
                        onClick = {
                            folder.value = name
                            newFolderName.value = ""
                            desktopStep.value = DesktopCreateStep.Chat
                        },
                        label = { Text(name) }
                    )
                }
            }
            // A typed name wins over the chips; the folder comes into being with the card.
            OutlinedTextField(
                value = newFolderName.value,
                onValueChange = {
                    newFolderName.value = it
                    folder.value = it.trim()
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("或输入新文件夹名") },
                singleLine = true,
                shape = MemFlowFieldShape
            )
        }

        CreateStepCard(
            DesktopCreateStep.Chat,
            desktopStep.value,
            Modifier.appGuideAnchor(AppGuideAnchor.CreateChatSection, active = true)
        ) {
            // The source text typed here is what the OCR result and the AI calls share.
            CreateField(rawInput, "素材：笔记、Markdown、公式", minLines = 4)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { imagePicker.launch("image/*") }, enabled = !busy) { Text("选择图片") }
                // The label switches while isOcring is true, and the button stays disabled through
                // busy.
                OutlinedButton(
                    onClick = {
                        scope.launch { runCreateScreenOcr(context, ocrImage::invoke, isOcring, imageUri, rawInput, helperNote) }
                    },
                    enabled = !busy
                ) { Text(if (isOcring.value) "识别中..." else "图片 OCR") }
            }
            ImagePreview(imageUri.value)
            // Bubbles render in list order, so the newest turn is at the bottom.
            conversation.forEach { ConversationBubbleRow(it) }
            CreateField(assistantPrompt, "告诉 AI 你想要什么")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The converse helper receives every draft field state along with
                            // desktopStep.
                            runCreateScreenConverse(
                                assistantPrompt, conversation, converseToDraft::invoke, isGenerating, rawInput, imageUri,
                                title, cueQuestion, answer, summary, pitfall, quizQuestion, tags, desktopStep, helperNote
                            )
                        }
                    },
                    enabled = !busy && assistantPrompt.value.isNotBlank()
                ) { Text("发送") }
                Button(
                    onClick = {
                        scope.launch {
                            // The generate helper receives both the generate and converse
                            // references along with the chat prompt.
                            generateDraftAction(
                                conversation, generateDraft, assistantPrompt, rawInput, helperNote, desktopStep,
                                converseToDraft::invoke, isGenerating, imageUri,
                                title, cueQuestion, answer, summary, pitfall, quizQuestion, tags
                            )
                        }
                    },
                    enabled = !busy
                ) { Text(if (isGenerating.value) "AI 思考中..." else "生成草稿") }
            }
        }

        CreateStepCard(DesktopCreateStep.Edit, desktopStep.value) {
            CreateField(title, "标题")
            CreateField(cueQuestion, "自测问题")
            CreateField(answer, "答案", minLines = 4)
            CreateField(summary, "摘要")
            CreateField(pitfall, "易错点")
            CreateField(tags, "标签（逗号或空格分隔）")
            CreateField(createdBy, "创建者署名")
            CreateField(revisePrompt, "让 AI 怎么改")
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Revise uses its own prompt field, separate from the chat prompt.
                        reviseDraftAction(
                            revisePrompt, helperNote, conversation, converseToDraft::invoke, isGenerating, rawInput,
                            imageUri, title, cueQuestion, answer, summary, pitfall, quizQuestion, tags, desktopStep
                        )
                    }
                },
                enabled = !busy
            ) { Text("AI 修改") }
            // The save runs on saveScope, so switching to the feed after saving does not cancel
            // it. It also receives the folder list and every input state, including both prompts.
            Button(
                onClick = {
                    saveScope.launch {
                        saveCreateScreenDraft(
                            saveCard::invoke, conversation, folders, showSaved::invoke, isSaving,
                            title, cueQuestion, answer, summary, pitfall, quizQuestion, tags, rawInput, imageUri,
                            folder, createdBy, helperNote, assistantPrompt, revisePrompt, newFolderName, desktopStep
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .appGuideAnchor(AppGuideAnchor.CreateSaveButton, active = true),
                enabled = !busy
            ) { Text(if (isSaving.value) "保存中..." else "保存到记忆流") }
        }
    }
}

/**
 * The card whose step equals the current step gets primaryContainer, and every other card gets
 * surfaceVariant.
 */
@Composable
private fun CreateStepCard(
    step: DesktopCreateStep,
    current: DesktopCreateStep,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (step == current) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }
        )
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(step.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(step.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            content()
        }
    }
}

/**
 * Every keystroke is written to the state as typed, with no trimming.
 */
@Composable
private fun CreateField(state: MutableState<String>, label: String, minLines: Int = 1) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        minLines = minLines,
        shape = MemFlowFieldShape
    )
}

// User turns sit on the right, the AI's on the left.
@Composable
private fun ConversationBubbleRow(bubble: ConversationBubble) {
    // Only the exact role "user" counts as the user, so any other role renders on the left as an
    // AI turn.
    val isUser = bubble.role == "user"
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
        // Bubbles are capped at 300 dp wide, so long replies wrap instead of filling the row.
        Card(
            modifier = Modifier.widthIn(max = 300.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface
            )
        ) {
            Text(
                text = bubble.content,
                color = if (isUser) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
            )
        }
    }
}
