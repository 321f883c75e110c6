/*
 * Builds one AiSettings from the four edited fields and passes it to onSave, suspending until that
 * callback finishes.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState

import com.galravia.memflow.data.AiSettings

internal suspend fun SettingsSave(
    onSave: suspend (AiSettings) -> Unit,
    baseUrl: MutableState<String>,
    apiKey: MutableState<String>,
    model: MutableState<String>,
    visionModel: MutableState<String>
) {
    // Values are read once, when this runs.
    onSave(
        AiSettings(
            baseUrl = baseUrl.value,
            apiKey = apiKey.value,
            model = model.value,
            visionModel = visionModel.value
        )
    )
}
