/*
 * Android GestureDetector listener that passes each double tap to toggleMarkedState with the
 * scope, marked flag, celebration counter, save callback and card.
 */
package com.galravia.memflow.ui

import android.view.GestureDetector
import androidx.compose.runtime.MutableState
import com.galravia.memflow.data.MemoryCard

class MarkGestureListener(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isMarked: MutableState<Boolean>,
    private val markCelebrationNonce: androidx.compose.runtime.MutableIntState,
    private val onToggleMark: suspend (MemoryCard, Boolean) -> Unit,
    private val card: MemoryCard
) : GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true from onDown lets the detector keep tracking the touch sequence, so a double
     * tap can be reported.
     */
    override fun onDown(e: android.view.MotionEvent): Boolean = true

    override fun onDoubleTap(e: android.view.MotionEvent): Boolean {
        toggleMarkedState(scope, isMarked, markCelebrationNonce, onToggleMark, card)
        return true
    }
}
