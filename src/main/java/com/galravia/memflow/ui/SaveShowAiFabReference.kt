/*
 * Forwards the showAiFab flag to the view model's save call, as a callable.
 */
package com.galravia.memflow.ui

import com.galravia.memflow.MemFlowViewModel

internal class SaveShowAiFabReference(private val viewModel: MemFlowViewModel) {
    operator fun invoke(showAiFab: Boolean) = viewModel.saveShowAiFab(showAiFab)
}
