package com.galravia.memflow.ui

import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Drops focus from whatever field holds it and hides the soft keyboard.
 */
internal fun clearCurrentInputFocus(rootView: View) {
    rootView.findFocus()?.clearFocus()
    rootView.context.getSystemService(InputMethodManager::class.java)
        ?.hideSoftInputFromWindow(rootView.windowToken, 0)
}
