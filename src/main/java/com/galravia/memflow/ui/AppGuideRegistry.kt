/*
 * Keeps the latest on-screen bounds for each guide anchor in a Compose snapshot map, so readers
 * recompose when bounds change.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect

class AppGuideRegistry {
    private val boundsByAnchor = mutableStateMapOf<AppGuideAnchor, Rect>()

    fun update(anchor: AppGuideAnchor, rect: Rect) {
        boundsByAnchor[anchor] = rect
    }

    fun remove(anchor: AppGuideAnchor) {
        boundsByAnchor.remove(anchor)
    }

    /**
     * Null when the anchor was never reported or has been removed.
     */
    fun bounds(anchor: AppGuideAnchor): Rect? = boundsByAnchor[anchor]
}
