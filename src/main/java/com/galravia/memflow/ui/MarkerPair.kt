/*
 * Holds a marker string with the source indices where it opens and closes.
 */
package com.galravia.memflow.ui

internal data class MarkerPair(
    val marker: String,
    val openIndex: Int,
    val closeIndex: Int,
)
