/*
 * Wraps closeAssistant in a no-argument lambda, so UI callbacks can close the assistant using the
 * captured state holders, feed session and view model.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.FeedSessionState
import com.galravia.memflow.data.MemoryCard

/**
 * The state holders are read when the lambda runs, but effectiveFeedSession stays the value given
 * when the lambda was built.
 */
internal fun closeAssistantAction(
    showAssistant: MutableState<Boolean>,
    assistantTargetCard: MutableState<MemoryCard?>,
    effectiveFeedSession: FeedSessionState,
    viewModel: MemFlowViewModel
): () -> Unit = {
    closeAssistant(
        showAssistant,
        assistantTargetCard,
        effectiveFeedSession,
        viewModel
    )
}
