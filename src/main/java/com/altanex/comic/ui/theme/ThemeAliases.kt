/*
 * Lower-case names for the palette in Color.kt and the font family in Theme.kt, which many
 * screens use, and the few colors the screens name that the palette lacks.
 */
package com.altanex.comic.ui.theme

import androidx.compose.ui.graphics.Color

val inkBlack = InkBlack
val inkSurface = InkSurface
val inkElevated = InkElevated
val inkLine = InkLine
val paperWhite = PaperWhite
val mutedWhite = MutedWhite
val dimWhite = DimWhite
val lime = Lime
val violet = Violet
val coral = Coral
val cyan = Cyan
val lanhuFontFamily = LanhuFontFamily

/** Secondary body text; the same grey as MutedWhite. */
val MutedText = MutedWhite

/** Pale grey for titles and icons on dark top bars. */
val inkFog = Color(0xFFD9D9E3)

/** Blue of text actions such as a dialog's save button. */
val comicBlue = Color(0xFF4C8DFF)

/** Soft red for destructive menu actions. */
val CrimsonSoft = Color(0xFFFF5C6E)
