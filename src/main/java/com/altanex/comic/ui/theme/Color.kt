/*
 * Declares the app's fixed palette as top-level Compose colors; the dark Material scheme in
 * Theme.kt maps most of them to roles, but not Violet or Cyan.
 */
package com.altanex.comic.ui.theme

import androidx.compose.ui.graphics.Color

val InkBlack = Color(0xFF090915)
val InkSurface = Color(0xFF22222C)
val InkElevated = Color(0xFF2C2C37)
val InkLine = Color(0xFF3B3B4B)

val PaperWhite = Color(0xFFFFFFFF)
val MutedWhite = Color(0xFF9C9E9D)
val DimWhite = Color(0xFF777684)

val Signal = Color(0xFFFFFFFF)
val Lime = Color(0xFF72E8D5)
val Violet = Color(0xFFA993FF)
val Coral = Color(0xFFFF638F)

val Cyan = Color(0xFF52E8F2)
