/*
 * Starts the guide from a callable that takes no arguments. It passes the four captured state
 * holders to startGuide in its parameter order.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState

internal class StartGuideAction(
    private val guideStepIndex: MutableState<Int?>,
    private val selectedTab: MutableState<AppTab>,
    private val feedNavigationVisible: MutableState<Boolean>,
    private val pendingFeedNavigationCollapse: MutableState<Boolean>
) {
    operator fun invoke() {
        startGuide(guideStepIndex, selectedTab, feedNavigationVisible, pendingFeedNavigationCollapse)
    }
}
