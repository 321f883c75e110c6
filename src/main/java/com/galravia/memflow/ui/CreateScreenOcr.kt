/*
 * Runs onOcr on the selected image and merges the recognised text into rawInput, reporting the
 * outcome through helperNote while isOcring marks the work in progress.
 */
package com.galravia.memflow.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun runCreateScreenOcr(
    context: Context,
    onOcr: suspend (String) -> String,
    isOcring: MutableState<Boolean>,
    imageUri: MutableState<String>,
    rawInput: MutableState<String>,
    helperNote: MutableState<String>
) {
    isOcring.value = true
    try {
        val dataUrl = buildImageDataUrl(context, imageUri.value)
        // Returning here still runs finally, so isOcring is reset.
        if (dataUrl == null) {
            helperNote.value = "请先选择一张图片。"
            return
        }
        val ocrText = onOcr(dataUrl)
        // Blank parts are dropped: existing "a " plus OCR "b" gives "a\n\nb".
        rawInput.value = listOf(rawInput.value.trim(), ocrText.trim())
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
        helperNote.value = "已把图片文字补进素材区。"
    } catch (error: Exception) {
        // Cancellation is rethrown rather than reported as an OCR failure.
        if (error is CancellationException) throw error
        helperNote.value = formatCreateError("图片 OCR 失败", error)
    } finally {
        isOcring.value = false
    }
}
