/*
 * Turns light Markdown text into the block list that `MarkdownContent` renders. One cursor `i`
 * walks the trimmed lines. Each branch either consumes a single line or lets `takeWhile` consume a
 * run. The order of the `when` branches decides which rule wins, with code fences first.
 */
package com.galravia.memflow.ui

/**
 * A heading needs 1 to 6 `#` marks and then whitespace, so "####### x" and "#x" become paragraph
 * text.
 */
private val headingLine = Regex("^(#{1,6})\\s+(.*)$")
/**
 * Only a line that is entirely an image becomes an image block.
 */
private val imageLine = Regex("^!\\[(.*?)]\\((.+?)\\)$")
private val bulletLine = Regex("^[-*•]\\s+(.*)$")

/**
 * A paragraph run stops at any line for which this is true.
 */
private fun String.startsMarkdownBlock(): Boolean = startsWith("```") || startsWith(">") ||
    headingLine.matches(this) || imageLine.matches(this) || bulletLine.matches(this)

/**
 * Splits light Markdown into blocks, line by line. Consecutive quote or bullet lines join one
 * block, plain lines join one paragraph, and an unclosed code fence runs to the end.
 */
internal fun parseMarkdownBlocks(markdown: String): List<MarkdownBlock> {
    // `raw` keeps each line's indentation for code fences. Every other rule tests the trimmed
    // copy.
    val raw = markdown.trim().lines()
    val lines = raw.map { it.trim() }
    val blocks = mutableListOf<MarkdownBlock>()
    var i = 0
    fun takeWhile(test: (String) -> Boolean): List<String> {
        val start = i
        while (i < lines.size && test(lines[i])) i++
        return lines.subList(start, i)
    }
    while (i < lines.size) {
        val line = lines[i]
        val heading = headingLine.matchEntire(line)
        val image = imageLine.matchEntire(line)
        when {
            line.startsWith("```") -> {
                // The closing fence is searched for, or `lines.size` is used when the fence is
                // unclosed. For example, for ["```", "a", "```"], `end` is 2, the code is "a", and
                // `i` becomes 3.
                val end = (i + 1 until lines.size).firstOrNull { lines[it].startsWith("```") } ?: lines.size
                blocks += MarkdownBlock.CodeFence(raw.subList(i + 1, end).joinToString("\n"))
                i = end + 1
            }
            // The count is at least 1, since this branch runs only on an empty line.
            line.isEmpty() -> blocks += MarkdownBlock.Blank(takeWhile { it.isEmpty() }.size)
            heading != null -> {
                blocks += MarkdownBlock.Heading(heading.groupValues[1].length, heading.groupValues[2])
                i++
            }
            image != null -> {
                blocks += MarkdownBlock.Image(image.groupValues[1], image.groupValues[2])
                i++
            }
            line.startsWith(">") ->
                blocks += MarkdownBlock.Quote(takeWhile { it.startsWith(">") }.joinToString("\n") { it.drop(1).trim() })
            // `drop(1)` strips the single marker character, whether it is -, * or •.
            bulletLine.matches(line) ->
                blocks += MarkdownBlock.BulletList(takeWhile { bulletLine.matches(it) }.map { it.drop(1).trim() })
            else -> blocks += MarkdownBlock.Paragraph(
                takeWhile { it.isNotEmpty() && !it.startsMarkdownBlock() }.joinToString("\n")
            )
        }
    }
    return blocks
}
