/*
 * Renders a multi-line text field whose text style is built from size, spacing, weight and
 * alignment parameters, with highlighting delegated to a visual transformation keyed on the text
 * and highlight colors. The stored string is passed unchanged to the field and back through
 * onValueChange, so the caller owns the text. The String extensions below find paired
 * two-character markers and map each marker to a span style, and the highlight color adapts to the
 * theme's background.
 */
package com.galravia.memflow.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Input field that highlights quick marks set between pairs of two equal characters.
 *
 * Examples:
 * - **Text** -> bold
 * - ++Text++ -> underline
 * - ==Text== -> highlight
 */
@Composable
fun MarkdownEditableField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    minLines: Int = 3,
    showLabel: Boolean = true,
    textSizeSp: Float = 18f,
    boldDefault: Boolean = false,
    centered: Boolean = false,
    contentPaddingHorizontalDp: Int = 0,
    contentPaddingVerticalDp: Int = 0,
    lineSpacingMultiplier: Float = 1f,
    requestFocus: Boolean = false,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    baseTextStyle: TextStyle = TextStyle.Default
) {
    val keyboard = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    val highlightColor = rememberHighlightColor()
    // Keyed on both colors, so the transformation is rebuilt only when the theme or caller changes
    // a color, not on every recomposition.
    val transformation = remember(textColor, highlightColor) {
        MarkdownVisualTransformation(textColor, highlightColor)
    }
    val fontSize = textSizeSp.sp
    // Line height scales with font size, e.g. 18f with a multiplier of 1.5 gives 27.sp.
    val lineSpacing = (textSizeSp * lineSpacingMultiplier).sp
    // boldDefault wins over the base style; otherwise the base weight is kept, falling back to
    // Normal when it has none.
    val defaultWeight = if (boldDefault) FontWeight.Bold else baseTextStyle.fontWeight ?: FontWeight.Normal
    val textStyle = baseTextStyle.copy(
        color = textColor,
        fontSize = fontSize,
        fontWeight = defaultWeight,
        textAlign = if (centered) TextAlign.Center else baseTextStyle.textAlign,
        lineHeight = lineSpacing
    )

    // Runs again only when requestFocus changes. The focus request works because the
    // FocusRequester is attached to the field's modifier during composition, before the effect
    // runs; the keyboard controller may be absent, hence the safe call.
    LaunchedEffect(requestFocus) {
        if (requestFocus) {
            focusRequester.requestFocus()
            keyboard?.show()
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        if (showLabel) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (showLabel) 2.dp else 0.dp)
                .padding(
                    horizontal = contentPaddingHorizontalDp.dp,
                    vertical = contentPaddingVerticalDp.dp
                )
        ) {
            // The field is controlled: it shows only the value passed in, so onValueChange must
            // feed the new text back or typed edits are lost.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                textStyle = textStyle,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                singleLine = false,
                maxLines = Int.MAX_VALUE,
                minLines = minLines,
                visualTransformation = transformation,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
            )
        }
    }
}

@Composable
internal fun rememberHighlightColor(): Color {
    // A background luminance below 0.5 counts as dark, and one of two fixed translucent colors is
    // returned.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    return Color(if (isDark) 0xCC6E5600 else 0x99FFE08A)
}

// Stacks the openings per marker type and closes each with the next occurrence that has content in between.
internal fun String.findMarkerPairs(): List<MarkerPair> {
    val stacks = mutableMapOf<String, MutableList<Int>>()
    val result = mutableListOf<MarkerPair>()
    var i = 0
    while (i < length) {
        val marker = markerAt(i)
        if (marker != null) {
            val stack = stacks.getOrPut(marker) { mutableListOf() }
            val start = stack.lastOrNull()
            // The opening is only closed when at least one character lies between the markers. For
            // "**a**" the opening at 0 and the marker at 3 form a pair, since 3 > 0 + 2. For
            // "****" the second marker at 2 fails the test and is pushed as a new opening, so no
            // pair results. Openings still on a stack at the end are dropped.
            if (start != null && i > start + marker.length) {
                stack.removeAt(stack.lastIndex)
                result += MarkerPair(marker, start, i)
            } else {
                stack += i
            }
            // Skipping the whole marker stops its second character from starting an overlapping
            // marker, so "***" yields one marker at 0 and none at 1.
            i += marker.length
        } else {
            i++
        }
    }
    return result
}

internal fun String.markerAt(index: Int): String? {
    // Returns null when fewer than two characters remain, so a marker can never run past the end
    // of the string.
    if (index + 1 >= length) return null
    val candidate = substring(index, index + 2)
    return when (candidate) {
        "**", "++", "==" -> candidate
        else -> null
    }
}

/**
 * Every branch keeps the caller's text color, so marked spans differ only in weight, underline or
 * background; any other string gets just the color.
 */
internal fun String.toSpanStyle(textColor: Color, highlightBackground: Color): SpanStyle {
    return when (this) {
        "**" -> SpanStyle(color = textColor, fontWeight = FontWeight.Bold)
        "++" -> SpanStyle(color = textColor, textDecoration = TextDecoration.Underline)
        "==" -> SpanStyle(color = textColor, background = highlightBackground)
        else -> SpanStyle(color = textColor)
    }
}
