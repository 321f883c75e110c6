/*
 * Builds the app's Material 3 theme from a light scheme, a dark scheme and the shared shapes. A
 * caller first turns a ThemeMode and the system dark setting into a boolean with resolveDarkTheme,
 * then passes that flag to MemFlowTheme, which picks the matching scheme for its content.
 */
package com.galravia.memflow.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Draws mostly on the named palette; outline is the one role given an inline hex value.
 */
private val LightColors = lightColorScheme(
    primary = Sky,
    onPrimary = Color.White,
    primaryContainer = Mist,
    onPrimaryContainer = Ink,
    secondary = Mint,
    onSecondary = Ink,
    secondaryContainer = CardMint,
    onSecondaryContainer = Ink,
    tertiary = Indigo,
    onTertiary = Color.White,
    background = Cloud,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = CardBlue,
    onSurfaceVariant = Slate,
    error = Coral,
    outline = Color(0xFFD9E2F2)
)

/**
 * Uses inline values instead of palette names and sets no onTertiary, so that role keeps the
 * darkColorScheme default.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF9EB7FF),
    onPrimary = Color(0xFF0D1627),
    primaryContainer = Color(0xFF1C2945),
    onPrimaryContainer = Color(0xFFE8EEFF),
    secondary = Color(0xFF90E7D4),
    onSecondary = Color(0xFF11211D),
    secondaryContainer = Color(0xFF17312B),
    onSecondaryContainer = Color(0xFFDDFBF4),
    tertiary = Color(0xFFC4BAFF),
    background = Color(0xFF0F1523),
    onBackground = Color(0xFFEAF0FF),
    surface = Color(0xFF151C2D),
    onSurface = Color(0xFFEAF0FF),
    surfaceVariant = Color(0xFF212C44),
    onSurfaceVariant = Color(0xFFB8C3DA),
    error = Color(0xFFFFA7A7),
    outline = Color(0xFF33415E)
)

/**
 * Only SYSTEM reads the system flag; for example, DARK returns true even when systemDarkTheme is
 * false. Because the when is exhaustive, a new ThemeMode value must be mapped here before the code
 * compiles.
 */
fun resolveDarkTheme(
    themeMode: ThemeMode,
    systemDarkTheme: Boolean
): Boolean = when (themeMode) {
    ThemeMode.SYSTEM -> systemDarkTheme
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

/**
 * darkTheme defaults to the live system setting, so a user-chosen mode takes effect only if the
 * caller passes resolveDarkTheme's result.
 */
@Composable
fun MemFlowTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        shapes = MemFlowShapes,
        content = content
    )
}
