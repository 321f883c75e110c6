/*
 * Groups a named folder with the memory cards it holds.
 */
package com.galravia.memflow.ui

import com.galravia.memflow.data.MemoryCard

internal data class FolderBucket(
    val name: String,
    val cards: List<MemoryCard>,
)
