/*
 * A shared pointer input handler with an empty body, so it never consumes any event.
 */
package com.galravia.memflow.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal val emptyPointerInputHandler: PointerInputEventHandler = PointerInputEventHandler {
    // Handles no pointer events.
}
