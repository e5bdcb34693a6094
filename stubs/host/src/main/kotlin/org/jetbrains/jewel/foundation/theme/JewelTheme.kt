// Stand-in for Jewel's theme entry point (org.jetbrains.jewel.foundation.theme): the theme values the plug-in reads,
// provided by the bridge panel. Light and dark palettes are this stand-in's own.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.ui.component.styling.JewelStyles

class TextColors(val normal: Color, val info: Color, val warning: Color, val error: Color, val disabled: Color)

class BorderColors(val normal: Color, val focused: Color, val disabled: Color)

class OutlineColors(val focused: Color, val warning: Color, val error: Color)

class GlobalColors(
    val text: TextColors,
    val borders: BorderColors,
    val outlines: OutlineColors,
    val panelBackground: Color,
    val toolwindowBackground: Color,
)

/** The whole theme as one value; [JewelTheme] reads it from composition. */
class ThemeDefinition(
    val isDark: Boolean,
    val globalColors: GlobalColors,
    val defaultTextStyle: TextStyle,
    val editorTextStyle: TextStyle,
    val styles: JewelStyles,
) {
    companion object {
        fun of(isDark: Boolean): ThemeDefinition {
            val text = if (isDark) Color(0xFFDFE1E5) else Color(0xFF1E1F22)
            val colors = if (isDark) {
                GlobalColors(
                    TextColors(text, Color(0xFF9DA0A8), Color(0xFFE0A53D), Color(0xFFDB5C5C), Color(0xFF6F737A)),
                    BorderColors(Color(0xFF393B40), Color(0xFF3574F0), Color(0xFF2B2D30)),
                    OutlineColors(Color(0xFF3574F0), Color(0xFFE0A53D), Color(0xFFDB5C5C)),
                    panelBackground = Color(0xFF2B2D30),
                    toolwindowBackground = Color(0xFF2B2D30),
                )
            } else {
                GlobalColors(
                    TextColors(text, Color(0xFF6C707E), Color(0xFFA46704), Color(0xFFC7222D), Color(0xFFA8ADBD)),
                    BorderColors(Color(0xFFEBECF0), Color(0xFF3574F0), Color(0xFFD3D5DB)),
                    OutlineColors(Color(0xFF3574F0), Color(0xFFE2A53A), Color(0xFFE55765)),
                    panelBackground = Color(0xFFF7F8FA),
                    toolwindowBackground = Color(0xFFF7F8FA),
                )
            }
            return ThemeDefinition(
                isDark = isDark,
                globalColors = colors,
                // No colour of its own: text follows the content colour (the root provides the normal text colour).
                defaultTextStyle = TextStyle(fontSize = 13.sp),
                editorTextStyle = TextStyle(color = text, fontSize = 13.sp, fontFamily = FontFamily.Monospace),
                styles = JewelStyles.of(isDark, colors),
            )
        }
    }
}

/**
 * Outside ProvideJewelTheme this falls back to the light palette, unlike Jewel, whose theme local
 * fails when no theme has been provided.
 */
val LocalJewelTheme = staticCompositionLocalOf { ThemeDefinition.of(isDark = false) }

val LocalTextStyle = staticCompositionLocalOf { TextStyle.Default }

val LocalContentColor = staticCompositionLocalOf { Color.Unspecified }

object JewelTheme {
    val globalColors: GlobalColors
        @Composable @ReadOnlyComposable get() = LocalJewelTheme.current.globalColors

    val isDark: Boolean
        @Composable @ReadOnlyComposable get() = LocalJewelTheme.current.isDark

    val editorTextStyle: TextStyle
        @Composable @ReadOnlyComposable get() = LocalJewelTheme.current.editorTextStyle
}

/** Provides [theme] and its text style and content colour to [content]. */
@Composable
fun ProvideJewelTheme(theme: ThemeDefinition, content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalJewelTheme provides theme,
        LocalTextStyle provides theme.defaultTextStyle,
        LocalContentColor provides theme.globalColors.text.normal,
        content = content,
    )
}
