/*
 * Appearance choices that resolveDarkTheme turns into a dark-theme flag.
 */
package com.galravia.memflow.ui.theme

enum class ThemeMode { SYSTEM, LIGHT, DARK }
