/*
 * Shows inline markup in an editable field by hiding the two-character markers of each matched
 * pair and styling the text between them. Unmatched markers stay visible. `filter` walks the
 * source once and builds four things: the visible string, the style spans, and two offset tables.
 * The returned `OffsetMapping` reads those tables so that cursor and selection positions line up
 * with the raw text.
 */
package com.galravia.memflow.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class MarkdownVisualTransformation(
    private val textColor: Color,
    private val highlightBackground: Color,
) : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val source = text.text
        // Pairs are indexed by both ends, so one lookup tells whether a position opens a pair,
        // closes one, or is neither.
        val pairs = source.findMarkerPairs()
        val openIndices = pairs.associateBy { it.openIndex }
        val closeIndices = pairs.associateBy { it.closeIndex }
        val output = StringBuilder(source.length)
        val spanRanges = mutableListOf<AnnotatedString.Range<SpanStyle>>()
        // There is one entry per source offset plus one for the end offset. Both characters of a
        // hidden marker map to the transformed offset of the text that follows them.
        val originalToTransformed = IntArray(source.length + 1)
        val transformedToOriginal = mutableListOf<Int>()
        // Entry k holds the source offset just past the k-th visible character. Entry 0 is the
        // start of the text.
        transformedToOriginal += 0
        var sourceIndex = 0
        var transformedIndex = 0
        // Maps a pair's open index to the transformed offset where its styled text begins, until
        // the closing marker consumes it.
        val openStarts = mutableMapOf<Int, Int>()

        while (sourceIndex < source.length) {
            originalToTransformed[sourceIndex] = transformedIndex
            val marker = source.markerAt(sourceIndex)
            if (marker != null) {
                val opening = openIndices[sourceIndex]
                val closing = closeIndices[sourceIndex]
                // Markers of a matched pair are hidden; unmatched markers stay visible.
                when {
                    opening != null -> {
                        openStarts[opening.openIndex] = transformedIndex
                        // A hidden opening marker emits nothing, so both of its characters share
                        // one transformed offset.
                        originalToTransformed[sourceIndex + 1] = transformedIndex
                        sourceIndex += 2
                    }
                    closing != null -> {
                        val start = openStarts.remove(closing.openIndex)
                        // An empty pair, or a close with no recorded open, produces no span.
                        if (start != null && start < transformedIndex) {
                            spanRanges += AnnotatedString.Range(
                                item = closing.marker.toSpanStyle(textColor, highlightBackground),
                                start = start,
                                end = transformedIndex,
                            )
                        }
                        originalToTransformed[sourceIndex + 1] = transformedIndex
                        sourceIndex += 2
                    }
                    else -> {
                        // The unmatched marker stays in the output. Its inner source offset maps
                        // between its two visible characters.
                        output.append(marker)
                        transformedIndex += marker.length
                        transformedToOriginal += sourceIndex + 1
                        transformedToOriginal += sourceIndex + 2
                        originalToTransformed[sourceIndex + 1] = transformedIndex - 1
                        sourceIndex += 2
                    }
                }
            } else {
                output.append(source[sourceIndex])
                transformedIndex += 1
                transformedToOriginal += sourceIndex + 1
                sourceIndex += 1
            }
        }
        // For a**b** the pairs are at indices 1 and 4, and the output is "ab" with a style over
        // [1, 2). `originalToTransformed` ends as 0,1,1,1,2,2,2 and `transformedToOriginal` ends
        // as 0,1,4.
        originalToTransformed[source.length] = transformedIndex
        val transformed = AnnotatedString(output.toString(), spanRanges)
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // Out-of-range offsets are clamped to the first or last entry instead of throwing.
                return originalToTransformed[offset.coerceIn(0, originalToTransformed.lastIndex)]
            }

            override fun transformedToOriginal(offset: Int): Int {
                return transformedToOriginal[offset.coerceIn(0, transformedToOriginal.lastIndex)]
            }
        }
        return TransformedText(transformed, offsetMapping)
    }
}
