package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.FeedSessionState
import com.galravia.memflow.data.MemoryCard

/**
 * Hides the sheet and clears its card. The feed session is saved with assistantOpen = false, so
 * the next start does not reopen the sheet.
 */
internal fun closeAssistant(
    showAssistant: MutableState<Boolean>,
    assistantTargetCard: MutableState<MemoryCard?>,
    effectiveFeedSession: FeedSessionState,
    viewModel: MemFlowViewModel
) {
    showAssistant.value = false
    assistantTargetCard.value = null
    viewModel.saveFeedSession(effectiveFeedSession.copy(assistantOpen = false, assistantTargetCardId = null))
}
