/*
 * Top-level Compose colors forming the app's named palette; several, such as Sky, Ink and Cloud,
 * fill roles in the light color scheme, while the dark scheme sets its own inline colors.
 */
package com.galravia.memflow.ui.theme

import androidx.compose.ui.graphics.Color

val Sky = Color(0xFF5B8CFF)
val Indigo = Color(0xFF6E5BFF)
val Mint = Color(0xFF8AE5D1)
val Coral = Color(0xFFFF8F8F)
val Sun = Color(0xFFFFD66B)
val Ink = Color(0xFF172033)
val Slate = Color(0xFF5E6B84)
val Cloud = Color(0xFFF6F8FC)
val Mist = Color(0xFFEEF3FF)
/**
 * CardBlue and CardMint back the light scheme's surfaceVariant and secondaryContainer roles.
 */
val CardBlue = Color(0xFFEAF1FF)
val CardMint = Color(0xFFE8FBF6)
val CardLavender = Color(0xFFF0EDFF)
val CardPeach = Color(0xFFFFE7DE)
val CardRose = Color(0xFFFFE5F0)
val CardButter = Color(0xFFFFF3C8)
val DarkCardBlue = Color(0xFF202D47)
val DarkCardTeal = Color(0xFF173A34)
val DarkCardPlum = Color(0xFF312545)
val DarkCardAmber = Color(0xFF43341B)
val DarkCardRose = Color(0xFF402736)
val DarkCardSlate = Color(0xFF243244)
