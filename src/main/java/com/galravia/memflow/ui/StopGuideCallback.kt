/*
 * Wraps stopGuide on the shared step-index state as a no-argument function.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState

/**
 * 用户停止引导的回调。
 */
class StopGuideCallback(
    private val guideStepIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        stopGuide(guideStepIndex)
    }
}
