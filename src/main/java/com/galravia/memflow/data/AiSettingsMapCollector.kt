/*
 * Turns each preferences snapshot into an AiSettings value and passes it on, so every upstream
 * emission yields exactly one settings emission.
 */
package com.galravia.memflow.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AiSettingsMapCollector(
    private val collector: FlowCollector<AiSettings>,
    private val store: MemoryStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Any missing key falls back to a fixed default; a missing API key becomes an empty
        // string.
        val settings = AiSettings(
            value[store.baseUrlKey] ?: "https://dashscope.aliyuncs.com/compatible-mode/v1",
            value[store.apiKeyKey] ?: "",
            value[store.modelKey] ?: "qwen-turbo",
            value[store.visionModelKey] ?: "qwen-vl-ocr-latest"
        )
        collector.emit(settings)
    }
}
