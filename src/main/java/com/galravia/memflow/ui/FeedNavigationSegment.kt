package com.galravia.memflow.ui

import androidx.compose.animation.core.Transition

/* FeedNavigationMorph 的 animateFloat 读取 transition 的当前转场阶段。 */
internal fun feedNavigationSegment(
    transition: Transition<Boolean>,
): () -> Transition.Segment<Boolean> = { transition.segment }
