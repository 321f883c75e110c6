/*
 * A closed set of four constants that identify an editable block.
 */
package com.galravia.memflow.ui

internal enum class LibraryEditableBlock {
    Cue,
    Summary,
    Answer,
    Pitfall,
}
