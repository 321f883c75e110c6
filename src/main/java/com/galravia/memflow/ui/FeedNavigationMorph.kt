package com.galravia.memflow.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The bottom navigation folding into a small handle on the feed and back. While the target state is
 * hidden the handle shows, and a tap on it calls onExpand to bring the bar back.
 */
@Composable
internal fun FeedNavigationMorph(
    visible: Boolean,
    onExpand: () -> Unit,
    navigation: @Composable () -> Unit
) {
    val transition = updateTransition(visible, label = "feedNavigation")
    val targetState = feedNavigationTargetState(transition)
    val segment = feedNavigationSegment(transition)
    // Unfolding runs a little longer than folding away, so the bar settles in rather than snaps.
    val progress by transition.animateFloat(
        transitionSpec = { tween(if (segment().targetState) 280 else 220, easing = FastOutSlowInEasing) },
        label = "feedNavigationProgress"
    ) { shown -> if (shown) 1f else 0f }
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
        // The bar's height follows progress, so the content above grows as the bar folds away.
        if (progress > 0f) {
            Box(
                modifier = Modifier
                    .clipToBounds()
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        layout(placeable.width, (placeable.height * progress).roundToInt()) {
                            placeable.place(0, 0)
                        }
                    }
                    .graphicsLayer { alpha = progress }
            ) {
                navigation()
            }
        }
        if (!targetState()) {
            SmallFloatingActionButton(
                onClick = onExpand,
                modifier = Modifier
                    .padding(bottom = 10.dp)
                    .graphicsLayer { alpha = 1f - progress }
            ) {
                Icon(imageVector = Icons.Rounded.KeyboardArrowUp, contentDescription = "展开导航")
            }
        }
    }
}
