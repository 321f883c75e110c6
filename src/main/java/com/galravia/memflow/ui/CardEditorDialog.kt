/*
 * Shows a modal dialog that edits one MemoryCard: the card's text fields are copied into local
 * Compose state, each bound to a text field, and saving passes a `card.copy` with the edited
 * values to `onSave`. Fields the dialog does not list, such as `id`, pass through unchanged
 * because `copy` only replaces the named properties. The draft state belongs to the dialog until
 * save, so nothing reaches the caller while the user types.
 */
package com.galravia.memflow.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.galravia.memflow.data.MemoryCard
import com.galravia.memflow.ui.theme.MemFlowDialogShape
import com.galravia.memflow.ui.theme.MemFlowFieldShape

/**
 * Neither button closes the dialog itself; it stays on screen until the caller stops composing it,
 * typically in its `onSave` or `onDismiss` handling. Dismissing by tapping outside or pressing
 * back calls `onDismiss` and discards every draft edit.
 */
@Composable
fun CardEditorDialog(
    card: MemoryCard,
    onDismiss: () -> Unit,
    onSave: (MemoryCard) -> Unit,
    onAskAi: (MemoryCard) -> Unit
) {
    // Every draft is keyed on `card.id`, so passing a card with a new id re-seeds all nine values.
    // A changed card with the same id keeps the user's typed text. For example, switching from
    // card 7 to card 8 resets the form, while an outside update to card 7 does not.
    var folder by remember(card.id) { mutableStateOf(card.folder) }
    var title by remember(card.id) { mutableStateOf(card.title) }
    var cueQuestion by remember(card.id) { mutableStateOf(card.cueQuestion) }
    var answer by remember(card.id) { mutableStateOf(card.answer) }
    var summary by remember(card.id) { mutableStateOf(card.summary) }
    var pitfall by remember(card.id) { mutableStateOf(card.pitfall) }
    var tags by remember(card.id) { mutableStateOf(card.tags) }
    // No text field edits `createdBy`, so this state only carries the card's own value through to
    // the copy made on save.
    var createdBy by remember(card.id) { mutableStateOf(card.createdBy) }
    var sourceText by remember(card.id) { mutableStateOf(card.sourceText) }

    // Both buttons build their copy from the current drafts at click time, so the saved values are
    // whatever the fields hold at that moment.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑记忆卡") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // This is only a hint: the fields below store the markup characters exactly as
                // typed, and this dialog does not render them.
                Text(
                    "支持 Markdown：**加粗**、++下划线++、==高亮==",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The folder is edited as free text with no validation here, so an empty or blank
                // folder can be saved.
                OutlinedTextField(
                    value = folder,
                    onValueChange = { folder = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("目录") },
                    shape = MemFlowFieldShape
                )
                // Title is the only field that asks the keyboard to capitalise sentences; the
                // others use the default keyboard options.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("标题") },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences
                    ),
                    shape = MemFlowFieldShape
                )
                // The cue question is optional as far as this dialog is concerned, since only
                // title and answer affect whether the save button is enabled.
                OutlinedTextField(
                    value = cueQuestion,
                    onValueChange = { cueQuestion = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("提示问题") },
                    shape = MemFlowFieldShape
                )
                // `minLines = 6` sets only a minimum height; the field grows as text is added, and
                // the surrounding column scrolls once its content exceeds 560 dp. This keeps the
                // buttons visible however long the answer gets.
                OutlinedTextField(
                    value = answer,
                    onValueChange = { answer = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("答案：核心内容") },
                    minLines = 6,
                    shape = MemFlowFieldShape
                )
                OutlinedTextField(
                    value = summary,
                    onValueChange = { summary = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("摘要（整段备注）") },
                    shape = MemFlowFieldShape
                )
                OutlinedTextField(
                    value = pitfall,
                    onValueChange = { pitfall = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("常见误区（整段）") },
                    shape = MemFlowFieldShape
                )
                // Tags are edited as a single string, bound directly to the field; this dialog
                // does no splitting or normalising of separators.
                OutlinedTextField(
                    value = tags,
                    onValueChange = { tags = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("标签") },
                    shape = MemFlowFieldShape
                )
                // Source material gets a four-line minimum so pasted passages are readable without
                // tapping into the field; like the answer field, it grows and relies on the
                // column's scrolling.
                OutlinedTextField(
                    value = sourceText,
                    onValueChange = { sourceText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("来源资料") },
                    minLines = 4,
                    shape = MemFlowFieldShape
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val saved = card.copy(
                        folder = folder,
                        title = title,
                        cueQuestion = cueQuestion,
                        answer = answer,
                        summary = summary,
                        pitfall = pitfall,
                        mnemonic = "",
                        sourceText = sourceText,
                        tags = tags,
                        createdBy = createdBy.trim()
                    )
                    onSave(saved)
                },
                enabled = title.isNotBlank() && answer.isNotBlank()
            ) {
                // Saving clears mnemonic to an empty string every time, because the dialog has no
                // field for it. Only createdBy is trimmed; every other field is
                // saved exactly as typed. The button is enabled only when title and answer contain
                // a non-whitespace character.
                Text("保存")
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    val updated = card.copy(
                        folder = folder,
                        title = title,
                        cueQuestion = cueQuestion,
                        answer = answer,
                        summary = summary,
                        pitfall = pitfall,
                        mnemonic = "",
                        sourceText = sourceText,
                        tags = tags,
                        createdBy = createdBy.trim()
                    )
                    onAskAi(updated)
                },
                enabled = false
            ) {
                Text("AI 辅助填写（暂不可用）")
            }
        },
        shape = MemFlowDialogShape
    )
}
