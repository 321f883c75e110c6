package com.galravia.memflow.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun importPickedImage(
    uri: Uri,
    onImportImage: suspend (String) -> String?,
    imageUri: MutableState<String>,
    helperNote: MutableState<String>
) {
    // If the import throws or copies nothing, the picked URI string itself is stored, so the
    // selection is never lost.
    val importedPath = runCatching { onImportImage(uri.toString()) }.getOrNull()
    imageUri.value = importedPath ?: uri.toString()
    helperNote.value = if (importedPath != null) {
        "图片已导入，可直接插入正文或执行 OCR。"
    } else {
        "图片已选择。"
    }
}
