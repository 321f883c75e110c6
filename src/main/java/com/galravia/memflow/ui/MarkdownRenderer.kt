/*
 * Draws the output of `parseMarkdownBlocks` as Compose text with Material typography, and maps
 * each block type to its own layout. For inline styles, the text is run through
 * `MarkdownVisualTransformation` and only the styled text is kept. The block list is reparsed only
 * when the Markdown string changes, and the transformation is rebuilt only when the text or
 * highlight colour changes. Blocks are stacked in a column 6 dp apart, and blank runs add further
 * space on top of that gap.
 */
package com.galravia.memflow.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Renders light Markdown block by block; inline **bold**, ++underline++ and ==highlight== are
 * styled with their markers hidden, the same way MarkdownEditableField shows them.
 */
@Composable
internal fun MarkdownContent(
    markdown: String,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurface
) {
    val highlight = rememberHighlightColor()
    val transformation = remember(color, highlight) { MarkdownVisualTransformation(color, highlight) }
    val blocks = remember(markdown) { parseMarkdownBlocks(markdown) }
    // Only the transformed text is used. The offset mapping is not needed, because nothing here is
    // editable.
    fun styled(text: String): AnnotatedString = transformation.filter(AnnotatedString(text)).text
    val typography = MaterialTheme.typography
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.Heading -> Text(
                    styled(block.text),
                    color = color,
                    fontWeight = FontWeight.Bold,
                    style = when (block.level) {
                        1 -> typography.titleLarge
                        2 -> typography.titleMedium
                        else -> typography.titleSmall
                    }
                )
                is MarkdownBlock.Paragraph -> Text(styled(block.text), color = color, style = typography.bodyLarge)
                is MarkdownBlock.BulletList -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    block.items.forEach { item ->
                        Row {
                            // The bullet is a separate Text in a Row, so a wrapped item indents
                            // under its own text rather than under the bullet.
                            Text("•  ", color = color, style = typography.bodyLarge)
                            Text(styled(item), color = color, style = typography.bodyLarge)
                        }
                    }
                }
                is MarkdownBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
                    Box(Modifier.width(3.dp).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
                    Text(
                        styled(block.text),
                        modifier = Modifier.padding(start = 10.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = typography.bodyLarge
                    )
                }
                is MarkdownBlock.CodeFence -> Text(
                    block.code,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    color = color,
                    fontFamily = FontFamily.Monospace,
                    style = typography.bodyMedium
                )
                is MarkdownBlock.Image -> ImagePreview(block.uri)
                // One blank line only separates blocks; each further one adds space.
                is MarkdownBlock.Blank -> Spacer(Modifier.height(((block.count - 1) * 8).dp))
            }
        }
    }
}
