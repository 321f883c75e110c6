/*
 * Shows a full-screen AI chat sheet over a dimming scrim, optionally tied to one memory card whose
 * id keys the conversation, prompt and loading state. On entry, and again whenever that id
 * changes, stored history is loaded through onLoadHistory into a state list, and the message panel
 * renders that list as left or right bubbles. The send button, Ctrl+Enter and the keyboard's send
 * action all go through one send action, which receives the shared prompt, conversation and
 * loading state along with the asking, saving, appending and revising callbacks. Dismissal goes
 * through one action that holds the panel-visibility and dismissing flags together with onDismiss.
 * AssistantMessageRow and AssistantAvatar are stateless helpers that only draw one message and its
 * circular label.
 */
package com.galravia.memflow.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.galravia.memflow.ai.AiConversationMessage
import com.galravia.memflow.data.MemoryCard
import com.galravia.memflow.ui.theme.MemFlowFieldShape
import com.galravia.memflow.ui.theme.MemFlowSheetShape

/**
 * Callers supply all loading, saving, asking and card-editing work as suspend lambdas, so this
 * composable keeps only UI state. It calls onLoadHistory itself and hands every other callback to
 * the send or dismiss action.
 */
@Composable
fun AiAssistantSheet(
    targetCard: MemoryCard?,
    onDismiss: () -> Unit,
    onAsk: suspend (prompt: String, targetCard: MemoryCard?, history: List<AiConversationMessage>) -> String,
    onLoadHistory: suspend (targetCard: MemoryCard?) -> List<AiConversationMessage>,
    onSaveHistory: suspend (targetCard: MemoryCard?, history: List<AiConversationMessage>) -> Unit,
    onAppendToCard: suspend (targetCard: MemoryCard?, content: String) -> Unit,
    onReviseCard: suspend (prompt: String, targetCard: MemoryCard?, history: List<AiConversationMessage>) -> String
) {
    // The scope is tied to this composable's time in composition and is shared by both actions, so
    // any work they launch on it is cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // The focus manager and keyboard controller are used only by being passed to the send action.
    // LocalSoftwareKeyboardController.current can be null when no software keyboard controller is
    // available.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Dark mode is judged from the theme background, not from a system flag. A near-black
    // background with luminance around 0.01 selects the fixed dark palette below, while a white
    // background at luminance 1.0 selects the theme-derived colours.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Each colour below pairs a fixed dark value with a light value taken from MaterialTheme. The
    // light look therefore follows the theme, while the dark look stays the same whatever the dark
    // scheme defines.
    val assistantTextColor = if (isDark) Color(0xFFF7FAFF) else MaterialTheme.colorScheme.onSurface
    val assistantSecondaryTextColor = if (isDark) Color(0xFFD7E0F4) else MaterialTheme.colorScheme.onSurfaceVariant
    val assistantSheetColor = if (isDark) Color(0xFF171A24) else MaterialTheme.colorScheme.surface
    val assistantPanelColor = if (isDark) Color(0xFF1F2637) else MaterialTheme.colorScheme.surface.copy(alpha = 0.98f)
    val assistantInputColor = if (isDark) Color(0xFF10131C) else MaterialTheme.colorScheme.surface
    val assistantUserBubbleColor = if (isDark) Color(0xFF23304A) else MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
    val assistantAiBubbleColor = if (isDark) Color(0xFF20283A) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
    val assistantAiAvatarColor = if (isDark) Color(0xFF314A8A) else Color(0xFF406DDA)
    val assistantUserAvatarColor = if (isDark) Color(0xFF2F6A5C) else Color(0xFF4BA286)
    val assistantFabColor = if (isDark) Color(0xFF23304A) else MaterialTheme.colorScheme.primaryContainer
    // The list is recreated whenever the card id changes, and a null card, which means plain Q&A,
    // gets its own key. Because it uses plain remember, it starts empty after recreation and is
    // refilled by the history effect below.
    val conversation = remember(targetCard?.id) { mutableStateListOf<AssistantBubble>() }
    // The prompt and loading flag use rememberSaveable, so they are restored after configuration
    // changes. They are keyed by card id, so switching cards starts both from fresh values.
    val promptState = rememberSaveable(targetCard?.id) { mutableStateOf("") }
    var prompt by promptState
    // isLoading gates Ctrl+Enter and the keyboard send, disables the send button and changes its
    // spoken description. The send action gets the same state object, so whatever that action
    // writes here is reflected in those guards.
    val isLoadingState = rememberSaveable(targetCard?.id) { mutableStateOf(false) }
    var isLoading by isLoadingState
    // The panel starts hidden so that the first frame lays it out invisible. When the effect below
    // flips it to true, AnimatedVisibility plays its enter transition instead of showing the panel
    // at once.
    val panelVisibleState = remember { mutableStateOf(false) }
    var panelVisible by panelVisibleState
    // This flag is handed only to the dismiss action; nothing in this composable reads it.
    val isDismissingState = remember { mutableStateOf(false) }
    // The scrim's darkness follows panelVisible. It fades from transparent to 34% black over 220
    // ms on open and back to transparent on close, in step with the sheet's 220 ms fade.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (panelVisible) 0.34f else 0f,
        animationSpec = tween(220),
        label = "aiAssistantScrimAlpha"
    )

    // Back presses, scrim presses and the close button all dismiss through this one action.
    val dismissWithAnimation = DismissAction(scope, isDismissingState, panelVisibleState, onDismiss)

    // Always enabled, so while the sheet is composed a back press goes to the animated dismiss
    // instead of the default back behaviour.
    BackHandler(enabled = true) {
        dismissWithAnimation()
    }

    // This runs on first composition and again on each change of card id; a change cancels a load
    // still in flight and starts over. The list, prompt and loading flag are reset before loading,
    // so bubbles from the previous card are not kept. Loaded messages are appended in the order
    // onLoadHistory returns them.
    LaunchedEffect(targetCard?.id) {
        conversation.clear()
        prompt = ""
        isLoading = false
        // Each stored message becomes an AssistantBubble with its role and content. An empty
        // history leaves the list empty, and the panel then shows the hint text instead of
        // bubbles.
        onLoadHistory(targetCard).forEach { message ->
            conversation.add(AssistantBubble(message.role, message.content))
        }
    }

    // With a Unit key this runs once each time the sheet enters composition. Because it runs after
    // the hidden first frame, the enter animation is what the user sees.
    LaunchedEffect(Unit) {
        panelVisible = true
    }

    // The button, Ctrl+Enter and the keyboard's send action all send through this one action.
    val sendPrompt = SendPromptAction(
        scope, promptState, targetCard, conversation, isLoadingState,
        onAppendToCard, onSaveHistory, onReviseCard, onAsk, focusManager, keyboardController
    )

    // The scrim is drawn first and fills the screen, and the sheet layer is drawn above it,
    // aligned to the bottom.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Scrim: a press outside the sheet closes it
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrimAlpha))
                .pointerInput(Unit) {
                    // The loop only stops when the pointerInput modifier leaves composition. Every
                    // change is consumed, and dismiss is called for each event in which any
                    // pointer is down, so a held or moving press calls it on every event while it
                    // lasts.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            event.changes.forEach { change -> change.consume() }
                            if (event.changes.any { it.pressed }) {
                                dismissWithAnimation()
                            }
                        }
                    }
                }
        )

        // On open, the sheet starts 92% of its own height below its resting place and slides up
        // over 360 ms while fading in over 220 ms; a 1000 px sheet starts 920 px down. On close,
        // it slides a full height down over 320 ms while fading out over 220 ms.
        AnimatedVisibility(
            visible = panelVisible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            enter = fadeIn(
                animationSpec = tween(220, easing = FastOutSlowInEasing),
                initialAlpha = 0f
            ) + slideInVertically(
                animationSpec = tween(360, easing = FastOutSlowInEasing),
                initialOffsetY = { fullHeight -> (fullHeight * 0.92f).toInt() }
            ),
            exit = fadeOut(
                animationSpec = tween(220, easing = FastOutSlowInEasing),
                targetAlpha = 0f
            ) + slideOutVertically(
                animationSpec = tween(320, easing = FastOutSlowInEasing),
                targetOffsetY = { fullHeight -> fullHeight }
            )
        ) {
            // The sheet is 96% of the screen's height, and imePadding lifts it above the soft
            // keyboard. Every pointer change on the sheet is consumed here, so presses inside it
            // are handled by the sheet layer rather than by the scrim's dismiss loop.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.96f)
                    .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { change -> change.consume() } } }
                    .imePadding()
                    .padding(horizontal = 18.dp, vertical = 8.dp)
            ) {
                // This card is the visible sheet surface. The close button is a sibling in the
                // same Box, which lets it float over the card's lower-right area.
                Card(
                    modifier = Modifier
                        .fillMaxSize(),
                    shape = MemFlowSheetShape,
                    colors = CardDefaults.cardColors(containerColor = assistantSheetColor),
                    elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
                ) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 18.dp, vertical = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            // A purely decorative 52 by 6 dp pill. Its 999 dp corner radius
                            // exceeds half its height, so both ends come out fully round.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.CenterHorizontally)
                                    .size(width = 52.dp, height = 6.dp)
                                    .background(
                                        color = assistantSecondaryTextColor.copy(alpha = 0.48f),
                                        shape = RoundedCornerShape(999.dp)
                                    )
                            )

                            // The header row holds an icon badge, then a title column that takes
                            // the remaining width through weight(1f).
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                Box(
                                    modifier = Modifier
                                        .background(
                                            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                                            shape = RoundedCornerShape(16.dp)
                                        )
                                        .padding(10.dp)
                                ) {
                                    Icon(
                                        imageVector = Icons.Rounded.AutoAwesome,
                                        contentDescription = null,
                                        tint = MaterialTheme.colorScheme.primary
                                    )
                                }
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    Text(
                                        text = "AI 对话",
                                        style = MaterialTheme.typography.titleLarge,
                                        color = assistantTextColor,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // The subtitle names plain Q&A mode when there is no card, and
                                    // otherwise shows the current card's title.
                                    Text(
                                        text = if (targetCard == null) {
                                            "普通问答模式"
                                        } else {
                                            "当前卡片：${targetCard.title}"
                                        },
                                        style = MaterialTheme.typography.bodyMedium,
                                        color = assistantSecondaryTextColor
                                    )
                                }
                            }

                            // weight(1f) gives the message panel all the height left over after
                            // the header and the input. The input therefore stays at the bottom,
                            // and long conversations scroll inside this card.
                            Card(
                                modifier = Modifier
                                    .weight(1f),
                                shape = RoundedCornerShape(24.dp),
                                colors = CardDefaults.cardColors(containerColor = assistantPanelColor)
                            ) {
                                // The panel has a minimum height of 120 dp and scrolls with a
                                // fresh scroll state. All bubbles are composed at once rather than
                                // lazily, and nothing here scrolls to the newest message when one
                                // arrives.
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 120.dp)
                                        .verticalScroll(rememberScrollState())
                                        .padding(14.dp),
                                    verticalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    // With no messages yet, a hint is shown instead; its wording
                                    // depends on whether a card is attached.
                                    if (conversation.isEmpty()) {
                                        Text(
                                            text = if (targetCard == null) {
                                                "直接提问就行，我会像普通学习助教一样和你对话。"
                                            } else {
                                                "我已经看到了这张卡片。你可以直接问：为什么、怎么理解、举个例子、哪里容易错。"
                                            },
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = assistantSecondaryTextColor
                                        )
                                    } else {
                                        // Each bubble becomes one AssistantMessageRow, spaced 12
                                        // dp apart, in list order.
                                        conversation.forEach { item ->
                                            AssistantMessageRow(
                                                item = item,
                                                textColor = assistantTextColor,
                                                userBubbleColor = assistantUserBubbleColor,
                                                aiBubbleColor = assistantAiBubbleColor,
                                                aiAvatarColor = assistantAiAvatarColor,
                                                userAvatarColor = assistantUserAvatarColor
                                            )
                                        }
                                    }
                                }
                            }

                            // This Box stacks the send button over the right edge of the text
                            // field, centred vertically.
                            Box(modifier = Modifier.fillMaxWidth()) {
                                // Typing writes straight into promptState, the same state the send
                                // action holds, so it reads the current text when invoked. The
                                // keyboard's send action applies the same checks as Ctrl+Enter:
                                // the prompt must be non-blank and nothing may be loading.
                                OutlinedTextField(
                                    value = prompt,
                                    onValueChange = { prompt = it },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 120.dp)
                                        .onPreviewKeyEvent { keyEvent ->
                                            // Ctrl+Enter sends the prompt
                                            if (keyEvent.type == KeyEventType.KeyUp &&
                                                keyEvent.key == Key.Enter &&
                                                keyEvent.isCtrlPressed &&
                                                prompt.isNotBlank() &&
                                                !isLoading
                                            ) {
                                                sendPrompt()
                                                true
                                            } else {
                                                false
                                            }
                                        },
                                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = assistantTextColor),
                                    label = { Text("问 AI") },
                                    placeholder = {
                                        Text(
                                            if (targetCard == null) "例如：帮我解释一下梯度下降"
                                            else "例如：这张卡为什么适合图像记忆？",
                                            color = assistantSecondaryTextColor
                                        )
                                    },
                                    singleLine = false,
                                    minLines = 4,
                                    keyboardOptions = KeyboardOptions(
                                        capitalization = KeyboardCapitalization.Sentences,
                                        imeAction = ImeAction.Send
                                    ),
                                    keyboardActions = KeyboardActions(onSend = {
                                        if (prompt.isNotBlank() && !isLoading) sendPrompt()
                                    }),
                                    shape = MemFlowFieldShape,
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedTextColor = assistantTextColor,
                                        unfocusedTextColor = assistantTextColor,
                                        focusedContainerColor = assistantInputColor,
                                        unfocusedContainerColor = assistantInputColor,
                                        cursorColor = assistantTextColor,
                                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                                        unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                                        focusedLabelColor = MaterialTheme.colorScheme.primary,
                                        unfocusedLabelColor = assistantSecondaryTextColor,
                                        focusedPlaceholderColor = assistantSecondaryTextColor,
                                        unfocusedPlaceholderColor = assistantSecondaryTextColor
                                    )
                                )
                                // The send button exists only while the prompt contains non-blank
                                // text. It appears by fading in and scaling up from 82% over 180
                                // to 220 ms, and leaves more quickly, over 140 to 160 ms.
                                androidx.compose.animation.AnimatedVisibility(
                                    visible = prompt.isNotBlank(),
                                    modifier = Modifier
                                        .align(Alignment.CenterEnd)
                                        .padding(end = 14.dp),
                                    enter = fadeIn(
                                        animationSpec = tween(180, easing = FastOutSlowInEasing),
                                        initialAlpha = 0f
                                    ) + scaleIn(
                                        animationSpec = tween(220, easing = FastOutSlowInEasing),
                                        initialScale = 0.82f
                                    ),
                                    exit = fadeOut(
                                        animationSpec = tween(140, easing = FastOutSlowInEasing),
                                        targetAlpha = 0f
                                    ) + scaleOut(
                                        animationSpec = tween(160, easing = FastOutSlowInEasing),
                                        targetScale = 0.82f
                                    )
                                ) {
                                    // This click does no blank or loading check of its own. It
                                    // relies on the surrounding visibility and on enabled being
                                    // tied to !isLoading.
                                    FilledIconButton(
                                        onClick = { sendPrompt() },
                                        modifier = Modifier.size(46.dp),
                                        enabled = !isLoading,
                                        shape = CircleShape
                                    ) {
                                        // The description switches to a sending label while a
                                        // request is loading, so screen readers report the busy
                                        // state.
                                        Icon(
                                            imageVector = Icons.Rounded.ArrowUpward,
                                            contentDescription = if (isLoading) "发送中" else "发送"
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // The close button is placed at the bottom end, 146 dp up, which puts it above a
                // minimum-height input field: 120 dp plus the column's 16 dp bottom padding. Zero
                // elevation for every state keeps it flat on the sheet.
                SmallFloatingActionButton(
                    onClick = { dismissWithAnimation() },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 12.dp, bottom = 146.dp)
                        .size(42.dp),
                    containerColor = assistantFabColor,
                    contentColor = assistantTextColor,
                    elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp)
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = "关闭 AI 会话窗口"
                    )
                }
            }
        }
    }
}

/**
 * Draws one message. A role of exactly "user" puts the bubble on the right with the avatar after
 * it. Any other role is drawn on the left as the AI, and that includes case variants of "user".
 */
@Composable
private fun AssistantMessageRow(
    item: AssistantBubble,
    textColor: Color,
    userBubbleColor: Color,
    aiBubbleColor: Color,
    aiAvatarColor: Color,
    userAvatarColor: Color
) {
    // The comparison is exact and case-sensitive, so the stored role strings decide which side a
    // message is drawn on.
    val isUser = item.role == "user"
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        if (isUser) {
            // The leading weighted spacer pushes the user bubble to the right. Bubbles are capped
            // at 280 dp, so longer text wraps inside them.
            Spacer(modifier = Modifier.weight(1f))
            Card(
                modifier = Modifier.widthIn(max = 280.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(
                    containerColor = userBubbleColor
                )
            ) {
                Text(
                    text = item.content,
                    style = MaterialTheme.typography.bodyLarge,
                    color = textColor,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)
                )
            }
            // An 8 dp gap separates the bubble from the avatar; the same gap is mirrored on the AI
            // side.
            Spacer(modifier = Modifier.width(8.dp))
            AssistantAvatar(
                label = "你",
                background = userAvatarColor,
                textColor = Color.White,
                modifier = Modifier.padding(top = 4.dp)
            )
        } else {
            // The AI layout mirrors the user layout, placing the avatar first and the bubble after
            // it.
            AssistantAvatar(
                label = "AI",
                background = aiAvatarColor,
                textColor = Color.White,
                modifier = Modifier.padding(top = 4.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Card(
                modifier = Modifier.widthIn(max = 280.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(
                    containerColor = aiBubbleColor
                )
            ) {
                Text(
                    text = item.content,
                    style = MaterialTheme.typography.bodyLarge,
                    color = textColor,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)
                )
            }
            // The trailing weighted spacer keeps short AI bubbles against the left edge instead of
            // letting them stretch.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Draws a 34 dp circle filled with the background colour, with the label centred in bold. The
 * caller's modifier is applied before size, so padding passed in sits outside the circle. For
 * example, top = 4.dp makes the avatar take 38 dp of height, with the circle below the padding.
 */
@Composable
private fun AssistantAvatar(
    label: String,
    background: Color,
    textColor: Color,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(34.dp)
            .background(background, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = textColor,
            fontWeight = FontWeight.Bold
        )
    }
}
