/*
 * Wraps the view model's OCR call so a composable can hold it as a callable.
 */
package com.galravia.memflow.ui

import com.galravia.memflow.MemFlowViewModel

internal class OcrImageReference(private val viewModel: MemFlowViewModel) {
    suspend operator fun invoke(imageUri: String) = viewModel.ocrImage(imageUri)
}
