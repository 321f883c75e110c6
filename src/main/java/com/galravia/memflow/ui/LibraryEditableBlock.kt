package com.galravia.memflow.ui

/**
 * Entry order fixes each value's ordinal and the order of entries().
 */
private enum class LibraryEditableBlock {
    Cue,
    Summary,
    Answer,
    Pitfall,
}
