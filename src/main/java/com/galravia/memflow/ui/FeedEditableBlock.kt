/*
 * Four field-less constants; declaration order sets each ordinal, from Cue at zero to Pitfall.
 */
package com.galravia.memflow.ui

internal enum class FeedEditableBlock {
    Cue,
    Summary,
    Answer,
    Pitfall
}
