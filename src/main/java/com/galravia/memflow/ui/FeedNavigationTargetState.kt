package com.galravia.memflow.ui

import androidx.compose.animation.core.Transition

/* FeedNavigationMorph 的 animateFloat 读取 transition 的目标状态。 */
internal fun feedNavigationTargetState(
    transition: Transition<Boolean>,
): () -> Boolean = { transition.targetState }
