/*
 * Starts the Compose UI: builds a view model from a memory store and an AI assistant, then wraps
 * the app screen in a theme picked from the view model's theme mode and the system dark setting.
 */
package com.galravia.memflow

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galravia.memflow.ai.OpenAiCompatibleAiAssistant
import com.galravia.memflow.data.MemoryStore
import com.galravia.memflow.ui.MemFlowApp
import com.galravia.memflow.ui.theme.MemFlowTheme
import com.galravia.memflow.ui.theme.resolveDarkTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBar?.hide()
        setContent {
            // The factory and its dependencies are rebuilt on every composition, but viewModel()
            // uses the factory only when this activity has no instance yet.
            val factory = MemFlowViewModel.provideFactory(
                application = application,
                store = MemoryStore(applicationContext),
                aiAssistant = OpenAiCompatibleAiAssistant()
            )
            val memFlowViewModel: MemFlowViewModel = viewModel(factory = factory)
            // Collecting as state makes any theme mode change recompose the tree with the new
            // theme.
            val themeMode by memFlowViewModel.themeMode.collectAsState()
            val systemDark = isSystemInDarkTheme()
            MemFlowTheme(darkTheme = resolveDarkTheme(themeMode, systemDark)) {
                MemFlowApp(viewModel = memFlowViewModel)
            }
        }
    }
}
