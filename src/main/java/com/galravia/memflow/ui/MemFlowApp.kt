/*
 * Composes the app's root screen and owns the state the tabs share. It collects the view model's
 * flows and keeps the tab, guide, assistant and AI button drag state in remembered holders. It
 * builds one Drive sync object, one pending action and one consent launcher, and hands them to
 * every tab, so a sync started on any tab finishes in this launcher's callback. A startup effect
 * reads MemoryStore directly to decide whether to start the guide and whether to request silent
 * Drive authorization. Other effects move the selected tab to each guide step's tab and reopen an
 * assistant sheet that the loaded feed session marks as open.
 */
package com.galravia.memflow.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.FeedSessionState
import com.galravia.memflow.data.GoogleDriveMobileSync
import com.galravia.memflow.data.MemoryCard
import com.galravia.memflow.data.MemoryStore
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The app's frame: the four tabs under a bottom navigation, the draggable AI button with its sheet,
 * and the guide drawn over everything.
 */
@Composable
fun MemFlowApp(viewModel: MemFlowViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Used twice below: to find a restored session's target card and to swap the sheet's card for
    // its stored copy.
    val cards by viewModel.cards.collectAsState()
    // Collected so the view model's AI calls, which read aiSettings.value, see the stored settings.
    viewModel.aiSettings.collectAsState()
    val showAiFab by viewModel.showAiFab.collectAsState()
    // Null until the store has been read; the sheet is restored only from a loaded session.
    val feedSession by viewModel.feedSession.collectAsState()
    // Kept as State objects rather than delegated values, so the screens and helpers they are
    // passed to read the value current when they run.
    val driveSyncEnabled = viewModel.driveSyncEnabled.collectAsState()
    val driveInitialUploadDone = viewModel.driveInitialUploadDone.collectAsState()
    // Gives closeAssistantAction a non-null session even before the store answers; until then it
    // is a default FeedSessionState.
    val effectiveFeedSession = feedSession ?: FeedSessionState()

    // These holders are plain MutableState objects because helpers and screens outside this
    // function write them.
    val selectedTab = remember { mutableStateOf(AppTab.Feed) }
    val feedNavigationVisible = remember { mutableStateOf(true) }
    val pendingFeedNavigationCollapse = remember { mutableStateOf(false) }
    // Null means no guide is showing; otherwise it indexes guideSteps directly, with no range
    // check, at the tab effect and the overlay.
    val guideStepIndex = remember { mutableStateOf<Int?>(null) }
    // Built once per composition; the index holder refers to positions in this same list.
    val guideSteps = remember { memFlowGuideSteps() }
    val showAssistant = remember { mutableStateOf(false) }
    val assistantTargetCard = remember { mutableStateOf<MemoryCard?>(null) }
    // One-shot latch: once the stored session has been handled, later emissions of the session or
    // cards never reopen a sheet the user closed.
    var assistantRestored by remember { mutableStateOf(false) }
    // FeedScreen reports its visible card here; switching tabs keeps the last value, but the AI
    // button reads it only while Feed is selected.
    var currentFeedCard by remember { mutableStateOf<MemoryCard?>(null) }
    // Pixel offsets that AiFabDragHandler accumulates and the offset modifier rounds; they use
    // remember, not saved state, so a recreated composition starts back at 0.
    val aiFabOffsetX = remember { mutableFloatStateOf(0f) }
    val aiFabOffsetY = remember { mutableFloatStateOf(0f) }

    // One instance shared by every tab and the launcher callback.
    val driveSync = remember { GoogleDriveMobileSync(context) }
    // The sync waiting on the consent screen; the launcher callback hands it to DriveAuthSync
    // together with the token.
    val pendingDriveAction = remember { mutableStateOf<DriveSyncAction?>(null) }
    // The consent screen's answer carries the token; the sync it was asked for runs from there.
    val driveAuthLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        scope.launch {
            // When no token comes out of the result, DriveAuthSync is skipped and
            // pendingDriveAction is left untouched.
            driveSync.tokenFromAuthorizationResult(result.data)?.let { token ->
                DriveAuthSync(viewModel, token, pendingDriveAction, driveSync, snackbarHostState, driveInitialUploadDone)
            }
        }
    }
    // Recreated on each recomposition from the same remembered holders, so the startup effect and
    // the Settings button act on the same guide state.
    val startGuideAction = StartGuideAction(guideStepIndex, selectedTab, feedNavigationVisible, pendingFeedNavigationCollapse)
    // Ending the guide in any way counts as having seen it, so it no longer starts by itself.
    val endGuide = {
        StopGuideCallback(guideStepIndex)()
        viewModel.saveLibraryGuideSeen(true)
    }

    // Read straight from the store: the view model's flows start at false before the store answers.
    LaunchedEffect(Unit) {
        // A separate store on the application context; each flow below is read once with first(),
        // not observed.
        val store = MemoryStore(context.applicationContext)
        if (!store.observeLibraryGuideSeen().first()) {
            // Starts the guide only when the stored flag says it has not been seen; endGuide later
            // sets that flag.
            startGuideAction()
        }
        // A stored "sync on" flag triggers an authorization request at launch with the AutoSilent
        // action.
        if (store.observeDriveSyncEnabled().first()) {
            requestDriveAuthorization(
                driveSync, driveAuthLauncher, viewModel, snackbarHostState, driveInitialUploadDone,
                pendingDriveAction, action = DriveSyncAction.AutoSilent
            )
        }
    }
    // Each step shows on its own tab. When the guide ends, a feed navigation that was folded
    // before the guide folds again.
    LaunchedEffect(guideStepIndex.value) {
        val index = guideStepIndex.value
        if (index != null) {
            // Stays in range because onPrevious clamps at 0 and onNext ends the guide instead of
            // stepping past lastIndex.
            selectedTab.value = guideSteps[index].targetTab
        } else if (pendingFeedNavigationCollapse.value) {
            // The flag is cleared before folding, so the fold happens once per guide run.
            pendingFeedNavigationCollapse.value = false
            feedNavigationVisible.value = false
        }
    }
    // A sheet left open is opened again once the session, and its card, have loaded.
    LaunchedEffect(feedSession, cards) {
        // Waits until the store has been read; the key on feedSession reruns the effect once it
        // loads.
        val session = feedSession ?: return@LaunchedEffect
        if (assistantRestored) return@LaunchedEffect
        if (session.assistantOpen) {
            val targetId = session.assistantTargetCardId
            // If the stored target id is not among the cards yet, the effect returns without
            // setting the latch and runs again when cards changes. For example, a session
            // targeting id 7 with an empty list waits; once card 7 loads, the sheet opens on it. A
            // null id opens plain Q&A at once.
            val target = targetId?.let { id -> cards.firstOrNull { it.id == id } ?: return@LaunchedEffect }
            assistantTargetCard.value = target
            showAssistant.value = true
        }
        // Set even when the session's sheet was closed, so a later session change cannot open it.
        assistantRestored = true
    }

    AppGuideContainer {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
            bottomBar = {
                FeedNavigationMorph(
                    visible = selectedTab.value != AppTab.Feed || feedNavigationVisible.value,
                    onExpand = { feedNavigationVisible.value = true }
                ) {
                    // The bar always shows off the Feed tab; on Feed it follows
                    // feedNavigationVisible, which onExpand sets back to true.
                    NavigationBar {
                        // One item per AppTab entry, in declaration order.
                        AppTab.entries.forEach { tab ->
                            NavigationBarItem(
                                selected = selectedTab.value == tab,
                                onClick = { selectedTab.value = tab },
                                icon = { Icon(imageVector = tab.icon, contentDescription = null) },
                                label = { Text(tab.title) }
                            )
                        }
                    }
                }
            }
        ) { innerPadding ->
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                // Only the selected branch is composed, so leaving a tab drops that screen's
                // remembered state; every screen gets the same Drive holders.
                when (selectedTab.value) {
                    // Keeps currentFeedCard in step with the card the feed shows, for the AI
                    // button.
                    AppTab.Feed -> FeedScreen(
                        viewModel, snackbarHostState, driveSync, driveAuthLauncher, driveSyncEnabled,
                        driveInitialUploadDone, pendingDriveAction, feedNavigationVisible,
                        onCurrentCardChange = { currentFeedCard = it }
                    )
                    AppTab.Library -> LibraryScreen(
                        viewModel, snackbarHostState, driveSync, driveAuthLauncher, driveSyncEnabled,
                        driveInitialUploadDone, pendingDriveAction, selectedTab
                    )
                    AppTab.Create -> CreateScreen(
                        viewModel, snackbarHostState, driveSync, driveAuthLauncher, driveSyncEnabled,
                        driveInitialUploadDone, pendingDriveAction, selectedTab, feedNavigationVisible
                    )
                    AppTab.Settings -> SettingsScreen(
                        viewModel, snackbarHostState, driveSync, driveAuthLauncher, driveSyncEnabled,
                        driveInitialUploadDone, pendingDriveAction, onStartGuide = { startGuideAction() }
                    )
                }
                // The view model's showAiFab flag, toggled on the Settings tab, decides whether
                // the button exists at all.
                if (showAiFab) {
                    // The session is copied from viewModel.feedSession.value at click time, not
                    // from the composition-time value, so other fields saved since then are kept.
                    FloatingActionButton(
                        onClick = {
                            // The feed's current card, or plain Q&A on the other tabs.
                            val target = if (selectedTab.value == AppTab.Feed) currentFeedCard else null
                            assistantTargetCard.value = target
                            showAssistant.value = true
                            viewModel.saveFeedSession(
                                (viewModel.feedSession.value ?: FeedSessionState())
                                    .copy(assistantOpen = true, assistantTargetCardId = target?.id)
                            )
                        },
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(16.dp)
                            .offset { IntOffset(aiFabOffsetX.floatValue.roundToInt(), aiFabOffsetY.floatValue.roundToInt()) }
                            .pointerInput(Unit, AiFabDragHandler(aiFabOffsetX, aiFabOffsetY))
                    ) {
                        Icon(imageVector = Icons.Rounded.AutoAwesome, contentDescription = "AI 助手")
                    }
                }
            }
        }

        // The sheet is composed after the Scaffold, inside the same guide container.
        if (showAssistant.value) {
            // The stored copy of the card, so a revision or supplement is seen by the next one.
            val assistantCard = assistantTargetCard.value?.let { target -> cards.firstOrNull { it.id == target.id } ?: target }
            // If the card has been removed from cards, the remembered copy is used. With no card,
            // append does nothing and revise returns an empty string through orEmpty.
            AiAssistantSheet(
                targetCard = assistantCard,
                onDismiss = closeAssistantAction(showAssistant, assistantTargetCard, effectiveFeedSession, viewModel),
                onAsk = { prompt, card, history -> askCardAssistant(viewModel, prompt, card, history) },
                onLoadHistory = { card -> loadChatHistory(viewModel, card) },
                onSaveHistory = { card, history -> saveChatHistory(viewModel, card, history) },
                onAppendToCard = { card, content ->
                    card?.let {
                        // The supplement path receives the Drive holders as well as the card and
                        // content.
                        addAiSupplement(
                            viewModel, snackbarHostState, scope, driveSyncEnabled, driveSync, driveAuthLauncher,
                            driveInitialUploadDone, pendingDriveAction, it, content
                        )
                    }
                },
                onReviseCard = { prompt, card, history ->
                    card?.let {
                        // Gets the prompt, the card, the chat history and the same scope and Drive
                        // holders as the append path.
                        MemFlowReplyUpdate(
                            prompt, it, history, viewModel, snackbarHostState, scope, driveSyncEnabled, driveSync,
                            driveAuthLauncher, driveInitialUploadDone, pendingDriveAction
                        )
                    }.orEmpty()
                }
            )
        }

        // With steps 0 through lastIndex, Previous on step 0 stays at 0, and Next on the last step
        // calls endGuide, which also saves the guide as seen.
        guideStepIndex.value?.let { index ->
            AppGuideOverlay(
                step = guideSteps[index],
                stepIndex = index,
                totalSteps = guideSteps.size,
                onPrevious = { guideStepIndex.value = (index - 1).coerceAtLeast(0) },
                onNext = { if (index == guideSteps.lastIndex) endGuide() else guideStepIndex.value = index + 1 },
                onClose = endGuide
            )
        }
    }
}
