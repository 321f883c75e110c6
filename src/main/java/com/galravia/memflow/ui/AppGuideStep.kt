package com.galravia.memflow.ui

/**
 * Pairs guide text with a tab and an AppGuideAnchor.
 */
data class AppGuideStep(
    val targetTab: AppTab,
    val anchor: AppGuideAnchor,
    val title: String,
    val body: String
)
