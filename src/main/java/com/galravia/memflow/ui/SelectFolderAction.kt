/*
 * Click action that forwards its stored folder name to the selection callback.
 */
package com.galravia.memflow.ui

internal class SelectFolderAction(
    private val onSelectFolder: (String) -> Unit,
    private val folderName: String
) : () -> Unit {
    override fun invoke() {
        onSelectFolder(folderName)
    }
}
