/*
 * Reacts to a finished save by switching to the Feed tab, hiding feed navigation, then showing a
 * confirmation snackbar. The state changes happen before showSnackbar suspends.
 */
package com.galravia.memflow.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal class ShowSavedSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val selectedTab: MutableState<AppTab>,
    private val feedNavigationVisible: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        selectedTab.value = AppTab.Feed
        feedNavigationVisible.value = false
        snackbarHostState.showSnackbar("已保存到你的记忆流")
    }
}
