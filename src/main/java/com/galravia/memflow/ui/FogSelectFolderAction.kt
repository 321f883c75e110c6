/*
 * Click action that bumps the fog nonce animateFog reads, then hands the stored folder name to the
 * select-and-continue callback.
 */
package com.galravia.memflow.ui

import androidx.compose.runtime.MutableIntState

internal class FogSelectFolderAction(
    private val onSelectAndContinue: (String) -> Unit,
    private val folderName: String,
    private val fogNonce: MutableIntState
) : () -> Unit {
    override fun invoke() {
        fogNonce.intValue += 1
        onSelectAndContinue(folderName)
    }
}
