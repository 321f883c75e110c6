/*
 * A sealed set of seven block variants, so a `when` over `MarkdownBlock` must cover every case.
 * Image carries alt text and a URI, and Blank carries a count.
 */
package com.galravia.memflow.ui

internal sealed interface MarkdownBlock {
    data class Heading(val level: Int, val text: String) : MarkdownBlock
    data class Paragraph(val text: String) : MarkdownBlock
    data class BulletList(val items: List<String>) : MarkdownBlock
    data class Quote(val text: String) : MarkdownBlock
    data class CodeFence(val code: String) : MarkdownBlock
    data class Image(val alt: String, val uri: String) : MarkdownBlock
    data class Blank(val count: Int) : MarkdownBlock
}
