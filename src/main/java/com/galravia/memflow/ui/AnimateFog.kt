/*
 * Runs the fog transition, unless the nonce is zero, by easing progress from 0 to 1 over 430 ms.
 */
package com.galravia.memflow.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState

internal suspend fun animateFog(
    fogProgress: Animatable<Float, AnimationVector1D>,
    fogNonce: MutableIntState
) {
    if (fogNonce.intValue == 0) return
    // Snapping first restarts from 0 even when a previous run ended at 1.
    fogProgress.snapTo(0f)
    fogProgress.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 430, easing = FastOutSlowInEasing)
    )
}
