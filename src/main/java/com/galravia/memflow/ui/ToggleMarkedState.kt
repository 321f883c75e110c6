package com.galravia.memflow.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galravia.memflow.data.MemoryCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Flips the shown mark at once and stores it in the background. Only marking (not unmarking)
 * bumps the celebration nonce.
 */
internal fun toggleMarkedState(
    scope: CoroutineScope,
    isMarked: MutableState<Boolean>,
    markCelebrationNonce: MutableIntState,
    onToggleMark: suspend (MemoryCard, Boolean) -> Unit,
    card: MemoryCard
) {
    val marked = !isMarked.value
    isMarked.value = marked
    if (marked) markCelebrationNonce.intValue += 1
    scope.launch { onToggleMark(card, marked) }
}
