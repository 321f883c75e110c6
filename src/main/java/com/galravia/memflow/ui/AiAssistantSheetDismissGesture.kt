/*
 * Turns any press on the surface into a dismissal by calling dismissWithAnimation with the shared
 * dismissing and visibility states and the dismiss callback.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope

internal suspend fun AwaitPointerEventScope.awaitDismissGesture(
    scope: CoroutineScope,
    isDismissing: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    onDismiss: () -> Unit
) {
    // The loop never returns; it ends only when the pointer input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent()
        // Any event with a held pointer calls it again, including moves while a finger stays down.
        if (event.changes.any { it.pressed }) {
            dismissWithAnimation(
                scope = scope,
                isDismissing = isDismissing,
                visible = visible,
                onDismiss = onDismiss
            )
        }
    }
}
