/*
 * Wraps dismissWithAnimation as a no-argument function object, capturing the scope, the dismissing
 * and visibility states and the callback, so it can be passed wherever a plain click lambda is
 * expected.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DismissAction(
    private val scope: CoroutineScope,
    private val isDismissing: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        dismissWithAnimation(
            scope = scope,
            isDismissing = isDismissing,
            visible = visible,
            onDismiss = onDismiss
        )
    }
}
