/*
 * Forwards an AiSettings value to the view model's connection test and returns its Result
 * unchanged.
 */
package com.galravia.memflow.ui

import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.AiSettings

internal class TestAiConnectionReference(private val viewModel: MemFlowViewModel) {
    suspend operator fun invoke(settings: AiSettings): Result<String> = viewModel.testAiConnection(settings)
}
