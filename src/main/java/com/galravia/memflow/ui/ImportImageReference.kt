/*
 * Wraps the view model's image import so a composable can call it directly.
 */
package com.galravia.memflow.ui

import com.galravia.memflow.MemFlowViewModel

internal class ImportImageReference(private val viewModel: MemFlowViewModel) {
    suspend operator fun invoke(imageUri: String) = viewModel.importImage(imageUri)
}
