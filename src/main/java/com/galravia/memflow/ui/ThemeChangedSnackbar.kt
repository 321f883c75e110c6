/*
 * Shows a snackbar naming the theme mode fixed at construction. The when has no else branch, so it
 * must cover every ThemeMode value to compile.
 */
package com.galravia.memflow.ui

import androidx.compose.material3.SnackbarHostState

import com.galravia.memflow.ui.theme.ThemeMode

internal class ThemeChangedSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val mode: ThemeMode
) {
    suspend operator fun invoke() {
        val message = when (mode) {
            ThemeMode.SYSTEM -> "已切换为跟随系统"
            ThemeMode.LIGHT -> "已切换为浅色模式"
            ThemeMode.DARK -> "已切换为深色模式"
        }
        snackbarHostState.showSnackbar(message)
    }
}
