package com.galravia.memflow.ui

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun runCreateScreenOcr(
    context: Context,
    onOcr: suspend (String) -> String,
    isOcring: MutableState<Boolean>,
    imageUri: MutableState<String?>,
    rawInput: MutableState<String>,
    helperNote: MutableState<String?>
) {
    isOcring.value = true
    try {
        val dataUrl = buildImageDataUrl(context, imageUri.value)
        // Null means there is no usable image, so onOcr is never called.
        if (dataUrl == null) {
            helperNote.value = "还没有可供 OCR 的图片。"
        } else {
            val text = onOcr(dataUrl)
            // Appends rather than replaces, so material already typed stays. The OCR text goes
            // below its own heading.
            rawInput.value = buildString {
                append(rawInput.value)
                append("\n\n## 图片 OCR 提取\n\n")
                append(text)
                append('\n')
            }
            helperNote.value = "已把图片内容补进素材区。"
        }
    } catch (error: Exception) {
        helperNote.value = formatCreateError("图片 OCR 失败", error)
    } finally {
        isOcring.value = false
    }
}
