/*
 * Builds the app's Material 3 theme from fixed parts: a dark color scheme drawn from the palette
 * colors, a font family of four bundled faces, and a type scale that sets every style to that
 * family. AltaNexTheme passes the scheme and the type scale to MaterialTheme, so composables
 * beneath it read them through MaterialTheme.colorScheme and MaterialTheme.typography. Nothing
 * here depends on runtime state, because both objects are built once as top-level values.
 */
package com.altanex.comic.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.altanex.comic.R

/**
 * Roles not named here, such as tertiary or the container colors, keep the defaults of
 * darkColorScheme, so only the listed pairs follow the palette.
 */
private val InkColorScheme = darkColorScheme(
    primary = Signal,
    onPrimary = InkBlack,
    secondary = Lime,
    onSecondary = InkBlack,
    background = InkBlack,
    onBackground = PaperWhite,
    surface = InkSurface,
    onSurface = PaperWhite,
    surfaceVariant = InkElevated,
    onSurfaceVariant = MutedWhite,
    inverseSurface = PaperWhite,
    inverseOnSurface = InkBlack,
    error = Coral,
    onError = InkBlack,
    outline = InkLine,
    scrim = Color.Black,
)

/**
 * Each face is registered at its weight so that a style selects it through fontWeight. A weight
 * with no face here, such as Black, is matched to the closest registered face, which for Black is
 * Bold.
 */
val LanhuFontFamily = FontFamily(
    Font(R.font.source_han_sans_cn_normal, FontWeight(350)),
    Font(R.font.source_han_sans_cn_regular, FontWeight.Normal),
    Font(R.font.source_han_sans_cn_medium, FontWeight.Medium),
    Font(R.font.source_han_sans_cn_bold, FontWeight.Bold),
)

/**
 * Styles that omit fontWeight default to Normal and so use the regular face. displayLarge is 34sp,
 * smaller than displayMedium at 45sp, so sizes do not grow with the tier names. Pick a style by
 * its values, not its name.
 */
private val InkTypography = Typography(
    displayLarge = TextStyle(
        fontSize = 34.sp,
        lineHeight = 40.sp,
        letterSpacing = (-1.4).sp,
        fontWeight = FontWeight.Black,
        fontFamily = LanhuFontFamily,
    ),
    displayMedium = TextStyle(
        fontSize = 45.sp,
        lineHeight = 52.sp,
        fontFamily = LanhuFontFamily,
    ),
    displaySmall = TextStyle(
        fontSize = 36.sp,
        lineHeight = 44.sp,
        fontFamily = LanhuFontFamily,
    ),
    headlineLarge = TextStyle(
        fontSize = 25.sp,
        lineHeight = 31.sp,
        letterSpacing = (-0.7).sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LanhuFontFamily,
    ),
    headlineMedium = TextStyle(
        fontSize = 19.sp,
        lineHeight = 25.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LanhuFontFamily,
    ),
    headlineSmall = TextStyle(
        fontSize = 24.sp,
        lineHeight = 32.sp,
        fontFamily = LanhuFontFamily,
    ),
    titleLarge = TextStyle(
        fontSize = 16.sp,
        lineHeight = 23.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = LanhuFontFamily,
    ),
    titleMedium = TextStyle(
        fontSize = 15.sp,
        lineHeight = 21.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LanhuFontFamily,
    ),
    titleSmall = TextStyle(
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LanhuFontFamily,
    ),
    bodyLarge = TextStyle(
        fontSize = 15.sp,
        lineHeight = 22.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = LanhuFontFamily,
    ),
    bodyMedium = TextStyle(
        fontSize = 13.sp,
        lineHeight = 19.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = LanhuFontFamily,
    ),
    bodySmall = TextStyle(
        fontSize = 11.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = LanhuFontFamily,
    ),
    labelLarge = TextStyle(
        fontSize = 13.sp,
        lineHeight = 18.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = LanhuFontFamily,
    ),
    labelMedium = TextStyle(
        fontSize = 12.sp,
        lineHeight = 16.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LanhuFontFamily,
    ),
    labelSmall = TextStyle(
        fontSize = 10.sp,
        lineHeight = 14.sp,
        letterSpacing = 0.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = LanhuFontFamily,
    ),
)

@Composable
fun AltaNexTheme(
    @Suppress("UNUSED_PARAMETER") darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // darkTheme is never read, so the same dark scheme applies whether the system is in light or
    // dark mode. Content inherits the scheme and typography through MaterialTheme's composition
    // locals.
    MaterialTheme(
        colorScheme = InkColorScheme,
        typography = InkTypography,
        content = content,
    )
}
