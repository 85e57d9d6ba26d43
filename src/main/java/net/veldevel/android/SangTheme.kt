/*
 * Defines the app's Material 3 theme: a fixed dark color scheme, rounded shapes, and a typography
 * choice. The typography either keeps Material's default text styles or replaces every style's
 * font family with the bundled script family. SangTheme reads AppFont each time it composes and
 * picks the typography from AppFont.system before building MaterialTheme. The four palette values
 * are public top-level constants, so they can be used outside the color scheme too.
 */
package net.veldevel.android

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

val Blue = Color(0xFF8CB4FF)
val Ink = Color(0xFF080F24)
val Panel = Color(0xFF14203B)
val Muted = Color(0xFFAAB8D3)

/** The theme's error red; the disconnect and apply buttons of the main screen's dialogs use it. */
val SemanticRed = Color(0xFFFFB4AB)

// The screens use the palette under these lower-case names too.
@get:JvmName("blueAlias") val blue: Color get() = Blue
@get:JvmName("inkAlias") val ink: Color get() = Ink
@get:JvmName("panelAlias") val panel: Color get() = Panel
@get:JvmName("mutedAlias") val muted: Color get() = Muted
val TrustBlue: Color get() = Blue
val connectedMint: Color get() = ConnectedMint
val enterpriseGoldDark: Color get() = EnterpriseGoldDark
val enterpriseGoldLight: Color get() = EnterpriseGoldLight
val enterpriseContainerDark: Color get() = EnterpriseContainerDark
val enterpriseContainerLight: Color get() = EnterpriseContainerLight

/**
 * Both entries use SangScriptFont.Loader and differ only in the weight passed to it, which selects
 * the bold or regular Latin file.
 */
private val SangFonts = FontFamily(
    SangScriptFont(FontWeight.Normal),
    SangScriptFont(FontWeight.Bold),
)

/**
 * App theme: uses the bundled faces (see [SangScriptFont]) unless [AppFont]
 * selects the system font.
 */
@Composable
fun SangTheme(content: @Composable () -> Unit) {
    // LocalContext supplies the Context that AppFont.load needs.
    val context = LocalContext.current
    // Reload the font preference on every composition.
    AppFont.load(context)
    // The system choice keeps Typography() unchanged. Otherwise only the font family changes, and
    // sizes, weights and line heights stay at the Material defaults.
    val typography = if (AppFont.system) Typography() else Typography().withFontFamily(SangFonts)
    // Every surface container role except High and Lowest maps to Panel, so containers at those
    // shared levels render in the same color.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Blue,
            onPrimary = Ink,
            secondary = Color(0xFFB4C8F4),
            secondaryContainer = Color(0xFF253D65),
            onSecondaryContainer = Blue,
            background = Ink,
            surface = Panel,
            surfaceVariant = Color(0xFF203354),
            onSurfaceVariant = Muted,
            error = SemanticRed,
            surfaceContainer = Panel,
            surfaceContainerHigh = Color(0xFF203354),
            surfaceContainerHighest = Panel,
            surfaceContainerLow = Panel,
            surfaceContainerLowest = Ink,
        ),
        shapes = Shapes(
            extraSmall = RoundedCornerShape(16.dp),
            small = RoundedCornerShape(16.dp),
            medium = RoundedCornerShape(24.dp),
            large = RoundedCornerShape(24.dp),
            extraLarge = RoundedCornerShape(28.dp),
        ),
        typography = typography,
        content = content,
    )
}

/**
 * copy changes only the font family and keeps every other attribute of the style.
 */
private fun TextStyle.withFontFamily(fontFamily: FontFamily): TextStyle = copy(
    fontFamily = fontFamily,
)

/**
 * Covers all fifteen Material 3 text styles; any style left out here would keep the default font
 * family.
 */
private fun Typography.withFontFamily(fontFamily: FontFamily) = copy(
    displayLarge = displayLarge.withFontFamily(fontFamily),
    displayMedium = displayMedium.withFontFamily(fontFamily),
    displaySmall = displaySmall.withFontFamily(fontFamily),
    headlineLarge = headlineLarge.withFontFamily(fontFamily),
    headlineMedium = headlineMedium.withFontFamily(fontFamily),
    headlineSmall = headlineSmall.withFontFamily(fontFamily),
    titleLarge = titleLarge.withFontFamily(fontFamily),
    titleMedium = titleMedium.withFontFamily(fontFamily),
    titleSmall = titleSmall.withFontFamily(fontFamily),
    bodyLarge = bodyLarge.withFontFamily(fontFamily),
    bodyMedium = bodyMedium.withFontFamily(fontFamily),
    bodySmall = bodySmall.withFontFamily(fontFamily),
    labelLarge = labelLarge.withFontFamily(fontFamily),
    labelMedium = labelMedium.withFontFamily(fontFamily),
    labelSmall = labelSmall.withFontFamily(fontFamily),
)
