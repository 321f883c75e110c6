/*
 * Renders the settings tab: a guide button, theme choice, the AI button switch, Drive sync
 * controls and an AI service form. The four form fields are local states seeded from the view
 * model's aiSettings, and an effect refills them whenever the stored settings change. Edits stay
 * local until Save hands the states to SettingsSave, which persists them through
 * saveAiSettingsAndNotify. Each Drive button goes through drive(), which calls
 * requestDriveAuthorization with the holders passed down from MemFlowApp, so consent results come
 * back through that launcher. The connection test builds AiSettings from the unsaved fields, so it
 * checks what is typed, not what is stored.
 */
package com.galravia.memflow.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galravia.memflow.MemFlowViewModel
import com.galravia.memflow.data.AiSettings
import com.galravia.memflow.data.GoogleDriveMobileSync
import com.galravia.memflow.ui.theme.MemFlowFieldShape
import com.galravia.memflow.ui.theme.ThemeMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * The Drive parameters are the root screen's shared holders; onStartGuide restarts the guide from
 * step 0 through the root's StartGuideAction.
 */
@Composable
internal fun SettingsScreen(
    viewModel: MemFlowViewModel,
    snackbarHostState: SnackbarHostState,
    driveSync: GoogleDriveMobileSync,
    driveAuthLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    driveSyncEnabled: State<Boolean>,
    driveInitialUploadDone: State<Boolean>,
    pendingDriveAction: MutableState<DriveSyncAction?>,
    onStartGuide: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val themeMode by viewModel.themeMode.collectAsState()
    val showAiFab by viewModel.showAiFab.collectAsState()
    val driveLastSyncAt by viewModel.driveLastSyncAt.collectAsState()
    val aiSettings by viewModel.aiSettings.collectAsState()
    // remember has no key here, so these seed only on first composition; the effect below does the
    // later refills.
    val baseUrl = remember { mutableStateOf(aiSettings.baseUrl) }
    val apiKey = remember { mutableStateOf(aiSettings.apiKey) }
    val model = remember { mutableStateOf(aiSettings.model) }
    val visionModel = remember { mutableStateOf(aiSettings.visionModel) }
    // Null hides the result line; testing disables the test button and changes its label while a
    // check runs.
    var testResult by remember { mutableStateOf<String?>(null) }
    var testing by remember { mutableStateOf(false) }
    // The stored settings arrive after the first frame; they refill the fields whenever they change.
    LaunchedEffect(aiSettings) {
        baseUrl.value = aiSettings.baseUrl
        apiKey.value = aiSettings.apiKey
        model.value = aiSettings.model
        visionModel.value = aiSettings.visionModel
    }
    // Every Drive button starts the same authorization flow and differs only in the action it asks
    // for.
    fun drive(action: DriveSyncAction) {
        scope.launch {
            requestDriveAuthorization(
                driveSync = driveSync,
                driveAuthLauncher = driveAuthLauncher,
                viewModel = viewModel,
                snackbarHostState = snackbarHostState,
                driveInitialUploadDone = driveInitialUploadDone,
                pendingDriveAction = pendingDriveAction,
                action = action,
            )
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Marked as a guide anchor so the overlay can point at it.
        OutlinedButton(
            onClick = onStartGuide,
            modifier = Modifier.appGuideAnchor(AppGuideAnchor.SettingsGuideButton, active = true),
        ) { Text("操作引导") }

        Text("外观", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip's selected state follows the themeMode flow, so it moves once the saved
            // mode is emitted back; the snackbar runs in this screen's scope.
            listOf(ThemeMode.SYSTEM to "跟随系统", ThemeMode.LIGHT to "浅色", ThemeMode.DARK to "深色").forEach { (mode, label) ->
                FilterChip(
                    selected = themeMode == mode,
                    onClick = {
                        viewModel.saveThemeMode(mode)
                        scope.launch { ThemeChangedSnackbar(snackbarHostState, mode)() }
                    },
                    label = { Text(label) },
                )
            }
        }
        // The whole row is the toggle target; the Switch has a null onCheckedChange, so it only
        // shows showAiFab and taps on it reach the row.
        Row(
            modifier = Modifier.fillMaxWidth().toggleable(value = showAiFab, onValueChange = { SaveShowAiFabReference(viewModel)(it) }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("显示 AI 悬浮按钮", modifier = Modifier.weight(1f))
            Switch(checked = showAiFab, onCheckedChange = null)
        }

        Column(
            modifier = Modifier.appGuideAnchor(AppGuideAnchor.SettingsDriveSection, active = true),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Google Drive 同步", style = MaterialTheme.typography.titleMedium)
            Text(if (driveSyncEnabled.value) "自动同步：已开启" else "自动同步：未开启")
            // A null time shows the never-synced text; a stored value goes through formatSyncTime.
            Text("上次同步：" + (driveLastSyncAt?.let(::formatSyncTime) ?: "尚未同步"))
            // With sync on, the buttons are Sync now and Turn off; otherwise only Connect, which
            // uses ConnectAndSync.
            if (driveSyncEnabled.value) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { drive(DriveSyncAction.SyncNow) }) { Text("立即同步") }
                    // Turning sync off only saves the flag and shows a snackbar; it starts no
                    // Drive authorization.
                    OutlinedButton(onClick = {
                        viewModel.saveDriveSyncEnabled(false)
                        scope.launch { notifyDriveSyncDisabled(snackbarHostState) }
                    }) { Text("关闭自动同步") }
                }
            } else {
                Button(onClick = { drive(DriveSyncAction.ConnectAndSync) }) { Text("连接 Google Drive") }
            }
        }

        Column(
            modifier = Modifier.appGuideAnchor(AppGuideAnchor.SettingsAiSection, active = true),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("AI 设置", style = MaterialTheme.typography.titleMedium)
            // Each state is paired with its label, giving one single-line field per setting in
            // this order.
            listOf(baseUrl to "Base URL", apiKey to "API Key", model to "文字模型", visionModel to "视觉模型").forEach { (state, label) ->
                OutlinedTextField(
                    value = state.value,
                    onValueChange = { state.value = it },
                    label = { Text(label) },
                    singleLine = true,
                    shape = MemFlowFieldShape,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Fills base URL and both model fields from AiSettings() defaults but leaves the API
            // key as typed; nothing is saved until Save is pressed.
            OutlinedButton(onClick = {
                val defaults = AiSettings()
                baseUrl.value = defaults.baseUrl
                model.value = defaults.model
                visionModel.value = defaults.visionModel
            }) { Text("一键填入通义默认值") }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    scope.launch {
                        // Receives the four states themselves; what is written, and when, is
                        // decided by SettingsSave and its onSave callback.
                        SettingsSave(
                            onSave = { saveAiSettingsAndNotify(it, viewModel, snackbarHostState) },
                            baseUrl = baseUrl,
                            apiKey = apiKey,
                            model = model,
                            visionModel = visionModel,
                        )
                    }
                }) { Text("保存 AI 设置") }
                // Disabled while testing is true, so a second tap cannot start a parallel check;
                // the flag is cleared after the result text is set.
                OutlinedButton(
                    enabled = !testing,
                    onClick = {
                        testing = true
                        scope.launch {
                            val settings = AiSettings(baseUrl.value, apiKey.value, model.value, visionModel.value)
                            // Failures show the exception's message, or its class's simple name
                            // when the message is null.
                            testResult = TestAiConnectionReference(viewModel)(settings).fold(
                                onSuccess = { "连接成功：$it" },
                                onFailure = { "连接失败：${it.message ?: it::class.simpleName}" },
                            )
                            testing = false
                        }
                    },
                ) { Text(if (testing) "测试中…" else "测试连接") }
            }
            testResult?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/**
 * Parses the stored string as an ISO-8601 instant and prints it to the minute in the device's time
 * zone; a string that does not parse is shown unchanged.
 */
private fun formatSyncTime(raw: String): String = runCatching {
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(raw))
}.getOrDefault(raw)
