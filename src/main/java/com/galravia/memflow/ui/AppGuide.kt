/*
 * Lets composables mark themselves as guide targets and draws a step-by-step walkthrough over
 * them. AppGuideContainer places one registry in a composition local; each element using
 * appGuideAnchor publishes its root-coordinate bounds to that registry while active.
 * AppGuideOverlay looks up the current step's anchor there, dims the screen, frames the target and
 * shows a card with the step text, progress and navigation buttons. memFlowGuideSteps supplies the
 * ordered steps. The caller holds the step index and the callbacks, and both the anchors and the
 * overlay must sit inside an AppGuideContainer.
 */
package com.galravia.memflow.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Defaults to null, so anchors and overlays outside an AppGuideContainer do nothing: the modifier
 * publishes no bounds and the overlay gets none, drawing no frame.
 */
private val LocalAppGuideRegistry = compositionLocalOf<AppGuideRegistry?> { null }

// Reports this element's bounds in root coordinates to the guide registry while active.
fun Modifier.appGuideAnchor(
    anchor: AppGuideAnchor,
    active: Boolean,
): Modifier = composed {
    val registry = LocalAppGuideRegistry.current
    // Keyed on anchor so that switching anchors drops the cached bounds. It keeps the latest
    // bounds even while inactive, so the anchor can be republished on reactivation without waiting
    // for a new layout pass.
    var lastRect by remember(anchor) { mutableStateOf<Rect?>(null) }
    // When registry, anchor or active changes, the previous onDispose first removes the old
    // anchor, and then an inactive anchor is removed again. Leaving composition also removes the
    // entry, so no stale bounds stay behind for a vanished element.
    DisposableEffect(registry, anchor, active) {
        if (!active) {
            registry?.remove(anchor)
        }
        onDispose {
            registry?.remove(anchor)
        }
    }
    // Re-publish the last known bounds when the anchor becomes active again.
    LaunchedEffect(registry, anchor, active, lastRect) {
        // Also runs each time lastRect changes, so it republishes the current bounds whenever they
        // move while the anchor is active.
        if (active) {
            lastRect?.let { rect -> registry?.update(anchor, rect) }
        }
    }
    this.then(
        Modifier.onGloballyPositioned { coordinates ->
            lastRect = coordinates.boundsInRoot()
            if (active && registry != null) {
                // The !! cannot fail because lastRect was assigned a non-null Rect on the line
                // before.
                registry.update(anchor, lastRect!!)
            }
        },
    )
}

@Composable
fun AppGuideContainer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // One registry per container survives recomposition. A nested container would shadow it for
    // its own subtree.
    val registry = remember { AppGuideRegistry() }
    CompositionLocalProvider(LocalAppGuideRegistry provides registry) {
        Box(modifier.fillMaxSize()) {
            content()
        }
    }
}

@Composable
fun AppGuideOverlay(
    step: AppGuideStep,
    stepIndex: Int,
    totalSteps: Int,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val registry = LocalAppGuideRegistry.current
    // Null when there is no registry or the anchor is not currently published (inactive or not yet
    // laid out). In that case only the dimmed background is drawn.
    val targetBounds = registry?.bounds(step.anchor)
    val interactionSource = remember { MutableInteractionSource() }
    val highlightStroke = MaterialTheme.colorScheme.primary
    val cardContainer = Color(0xFF132347)
    val titleColor = Color(0xFFF3F7FF)
    val bodyColor = Color(0xFFD9E4FF)
    val helperColor = Color(0xFFAFC2F8)
    // Children stack in order: tap blocker, canvas, then card. The card sits on top and is the
    // only part that responds to taps.
    Box(modifier.fillMaxSize()) {
        // Swallows taps so the content underneath stays inert while the guide is shown.
        Box(
            Modifier
                .matchParentSize()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {},
                ),
        )
        // The scrim covers everything and no hole is cut, so the target stays under the dimming.
        // It is marked only by the faint fill and the stroke drawn on top. Because the bounds are
        // root coordinates, the frame lines up only when this overlay's origin matches the root's.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.62f)),
        ) {
            targetBounds?.let { bounds ->
                val padding = 12.dp.toPx()
                // Grows the target by 12dp on each side. For example, at density 2 the padding is
                // 24px, so bounds (100, 200, 300, 260) become a frame (76, 176, 324, 284) sized
                // 248×108.
                val frame = Rect(
                    left = bounds.left - padding,
                    top = bounds.top - padding,
                    right = bounds.right + padding,
                    bottom = bounds.bottom + padding,
                )
                // A faint white fill is drawn first, then a 3dp primary-colour outline over the
                // same rounded rect.
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.08f),
                    topLeft = Offset(frame.left, frame.top),
                    size = Size(frame.width, frame.height),
                    cornerRadius = CornerRadius(28.dp.toPx()),
                )
                drawRoundRect(
                    color = highlightStroke.copy(alpha = 0.98f),
                    topLeft = Offset(frame.left, frame.top),
                    size = Size(frame.width, frame.height),
                    cornerRadius = CornerRadius(28.dp.toPx()),
                    style = Stroke(width = 3.dp.toPx()),
                )
            }
        }
        // Anchored bottom-center with a 16dp inset. It is full width on narrow screens and capped
        // at 520dp on wide ones.
        Card(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp)
                .widthIn(max = 520.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(30.dp),
            colors = CardDefaults.cardColors(containerColor = cardContainer),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // stepIndex is zero-based and shown one-based: index 2 of 10 reads 3/10.
                Text(
                    "新手引导 ${stepIndex + 1}/$totalSteps",
                    style = MaterialTheme.typography.labelLarge,
                    color = helperColor,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    step.title,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.ExtraBold,
                    color = titleColor,
                )
                Text(
                    step.body,
                    style = MaterialTheme.typography.bodyLarge,
                    color = bodyColor,
                )
                // Uses the same one-based fraction, so index 2 of 10 gives 0.3 and the last step
                // gives 1.0.
                LinearProgressIndicator(
                    progress = { (stepIndex + 1).toFloat() / totalSteps.toFloat() },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                ) {
                    TextButton(onClick = onClose) {
                        Text("退出引导", color = helperColor)
                    }
                    // The back button is hidden on the first step.
                    if (stepIndex > 0) {
                        OutlinedButton(
                            onClick = onPrevious,
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = titleColor),
                        ) {
                            Text("上一步")
                        }
                    }
                    Button(onClick = onNext) {
                        // The last step relabels the button but still calls onNext, so what
                        // happens after the final step is up to the caller.
                        Text(if (stepIndex == totalSteps - 1) "完成" else "下一步")
                    }
                }
            }
        }
    }
}

/**
 * Ten steps in walkthrough order: three on Settings, three on Create, two on Library and two on
 * Feed. The overlay reads only anchor, title and body, so bringing targetTab on screen is the
 * caller's job.
 */
fun memFlowGuideSteps(): List<AppGuideStep> = listOf(
    AppGuideStep(
        targetTab = AppTab.Settings,
        anchor = AppGuideAnchor.SettingsGuideButton,
        title = "从这里重新打开引导",
        body = "设置页提供了操作引导入口。以后想快速回顾 MemFlow 的刷卡、建卡、卡片库、云同步和 AI 配置，都可以从这里再次进入。",
    ),
    AppGuideStep(
        targetTab = AppTab.Settings,
        anchor = AppGuideAnchor.SettingsDriveSection,
        title = "先把 Google Drive 同步接好",
        body = "第一次点击“连接 Google Drive”后，应用就能在启动后自动尝试同步卡片与图片。手动同步适合你刚编辑完内容、想立即推送到云端的时候。",
    ),
    AppGuideStep(
        targetTab = AppTab.Settings,
        anchor = AppGuideAnchor.SettingsAiSection,
        title = "再配置 AI 与 OCR",
        body = "这里填写 Base URL、API Key、文字模型和视觉模型。先一键填入通义默认值，再补上 API Key，就能在新建页和 AI 助手里生成卡片、做 OCR 和继续追问。",
    ),
    AppGuideStep(
        targetTab = AppTab.Create,
        anchor = AppGuideAnchor.CreateFolderSection,
        title = "新建卡片先选文件夹",
        body = "进入新建页后，第一步是决定这张卡片放到哪个文件夹。你可以直接切换已有分类，也可以顺手新建一个更贴合主题的文件夹。",
    ),
    AppGuideStep(
        targetTab = AppTab.Create,
        anchor = AppGuideAnchor.CreateChatSection,
        title = "把素材和目标告诉 AI",
        body = "把 Markdown、课堂笔记、截图或公式图交给 AI，然后明确你想要的效果，比如压缩重点、补例题、保留公式、改成适合考试冲刺的版本。",
    ),
    AppGuideStep(
        targetTab = AppTab.Create,
        anchor = AppGuideAnchor.CreateSaveButton,
        title = "确认后保存到记忆流",
        body = "编辑页会整理出标题、自测问题和答案。确认内容无误后保存，卡片就会进入你的记忆流，之后可以继续刷卡、编辑和自动同步。",
    ),
    AppGuideStep(
        targetTab = AppTab.Library,
        anchor = AppGuideAnchor.LibrarySearchSection,
        title = "卡片库支持全文搜索",
        body = "卡片库顶部可以按标题、问题、答案、标签和原文检索。找资料、找旧卡片、回忆某个概念时，先从这里搜通常最快。",
    ),
    AppGuideStep(
        targetTab = AppTab.Library,
        anchor = AppGuideAnchor.LibraryFoldersSection,
        title = "文件夹里做集中整理",
        body = "这里可以进文件夹、看预览、打开详情、移动卡片和管理回收站。你做归档、调整分类或回顾某个专题时，主要都在这里完成。",
    ),
    AppGuideStep(
        targetTab = AppTab.Feed,
        anchor = AppGuideAnchor.FeedCard,
        title = "刷卡页是复习主场",
        body = "这里像短视频一样上下滑动刷卡。先看题面和提示，双击再展开答案；进入答案区后还能长按内容直接编辑，适合边复习边修卡。",
    ),
    AppGuideStep(
        targetTab = AppTab.Feed,
        anchor = AppGuideAnchor.FeedOptionsButton,
        title = "这里切换刷卡策略",
        body = "右上角“设置”会打开当前刷卡选项。你可以筛选文件夹，切换顺序刷或随机刷，让复习节奏更贴合当下任务。",
    ),
)
