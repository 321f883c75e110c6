/*
 * Returns a bound reference to saveFeedSession that always targets the given view model instance.
 */
package com.galravia.memflow.ui

import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.FeedSessionState

internal fun feedSessionSaver(viewModel: MemFlowViewModel): (FeedSessionState) -> Unit =
    viewModel::saveFeedSession
