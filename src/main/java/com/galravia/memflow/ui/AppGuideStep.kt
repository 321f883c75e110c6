package com.galravia.memflow.ui

/**
 * Pairs guide text with a tab and an anchor from AppGuideRegistry.
 */
data class AppGuideStep(
    val targetTab: AppTab,
    val anchor: AppGuideAnchor,
    val title: String,
    val body: String
)
