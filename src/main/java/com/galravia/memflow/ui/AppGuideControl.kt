package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState

/**
 * Opens the guide at its first step on that step's tab. The bottom navigation is shown for the
 * tour; if it was collapsed on the feed, pendingFeedNavigationCollapse asks for it to collapse
 * again once the guide ends.
 */
internal fun startGuide(
    guideStepIndex: MutableState<Int?>,
    selectedTab: MutableState<AppTab>,
    feedNavigationVisible: MutableState<Boolean>,
    pendingFeedNavigationCollapse: MutableState<Boolean>
) {
    pendingFeedNavigationCollapse.value = !feedNavigationVisible.value
    feedNavigationVisible.value = true
    guideStepIndex.value = 0
    selectedTab.value = memFlowGuideSteps().first().targetTab
}

// A null index means no guide is shown.
internal fun stopGuide(guideStepIndex: MutableState<Int?>) {
    guideStepIndex.value = null
}
