/*
 * Shows an italic, slightly faded "-- created by" line with the trimmed name, or nothing when the
 * name is blank.
 */
package com.galravia.memflow.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.sp

@Composable
internal fun CardCreatorSignature(
    name: String,
    modifier: Modifier = Modifier
) {
    // Trimming first means a whitespace-only name is skipped and "  x " is shown as "-- created by
    // x".
    val creator = name.trim()
    if (creator.isBlank()) return

    // The alpha is appended after the caller's modifier, so it adds to any modifiers the caller
    // passed.
    Text(
        text = "-- created by $creator",
        modifier = modifier.alpha(0.84f),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall.copy(
            fontStyle = FontStyle.Italic,
            letterSpacing = 0.4.sp
        )
    )
}
