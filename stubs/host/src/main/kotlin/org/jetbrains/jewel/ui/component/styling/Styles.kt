// Stand-in for Jewel's component styles (org.jetbrains.jewel.ui.component.styling): the style values the plug-in
// reads, with this stand-in's own light and dark values.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import org.jetbrains.jewel.foundation.theme.GlobalColors

/**
 * Only the normal, disabled and hovered states have colours here, while Jewel's ButtonColors also
 * carries pressed and focused colours for background, content and border.
 */
class ButtonColors(
    val background: Brush,
    val backgroundDisabled: Brush,
    val backgroundHovered: Brush,
    val content: Color,
    val contentDisabled: Color,
    val contentHovered: Color,
    val border: Brush,
    val borderDisabled: Brush,
    val borderHovered: Brush,
)

class ButtonStyle(val colors: ButtonColors)

class MenuColors(val background: Color, val itemBackgroundHovered: Color, val content: Color, val border: Color)
class MenuMetrics(val offset: DpOffset)
class MenuStyle(val colors: MenuColors, val metrics: MenuMetrics)

class PopupContainerMetrics(val offset: DpOffset)
class PopupContainerStyle(val metrics: PopupContainerMetrics)

class ComboBoxMetrics(val maxPopupHeight: Dp, val popupContentPadding: PaddingValues)
class ComboBoxStyle(val metrics: ComboBoxMetrics)

class TooltipColors(val background: Color, val content: Color, val border: Color)
class TooltipMetrics(val contentPadding: PaddingValues, val showDelay: Duration, val placement: TooltipPlacement)
class TooltipStyle(val colors: TooltipColors, val metrics: TooltipMetrics)

enum class TrackClickBehavior { NextPage, JumpToSpot }

sealed class ScrollbarVisibility(
    val trackThickness: Dp,
    val trackThicknessExpanded: Dp,
    val trackPadding: PaddingValues,
    val trackPaddingWithBorder: PaddingValues,
    val trackPaddingExpanded: PaddingValues,
    val lingerDuration: Duration,
    val expandAnimationDuration: Duration,
    val trackColorAnimationDuration: Duration,
    val thumbColorAnimationDuration: Duration,
) {
    /** Always shown, at the expanded thickness. */
    class AlwaysVisible(thickness: Dp, padding: PaddingValues, linger: Duration, animation: Duration) :
        ScrollbarVisibility(thickness, thickness, padding, padding, padding, linger, 0.milliseconds, animation, animation)

    /** Shown while scrolling or hovered, thin until hovered. */
    class WhenScrolling(
        trackThickness: Dp,
        trackThicknessExpanded: Dp,
        trackPadding: PaddingValues,
        trackPaddingWithBorder: PaddingValues,
        trackPaddingExpanded: PaddingValues,
        lingerDuration: Duration,
        expandAnimationDuration: Duration,
    ) : ScrollbarVisibility(
        trackThickness, trackThicknessExpanded, trackPadding, trackPaddingWithBorder, trackPaddingExpanded,
        lingerDuration, expandAnimationDuration, expandAnimationDuration, expandAnimationDuration,
    )
}

class ScrollbarColors(
    val thumbBackground: Color,
    val thumbBackgroundActive: Color,
    val thumbBorder: Color,
    val thumbBorderActive: Color,
    val trackBackground: Color,
    val trackBackgroundExpanded: Color,
)

class ScrollbarMetrics(val thumbCornerSize: CornerSize, val minThumbLength: Dp)

class ScrollbarStyle(
    val colors: ScrollbarColors,
    val metrics: ScrollbarMetrics,
    val trackClickBehavior: TrackClickBehavior,
    val scrollbarVisibility: ScrollbarVisibility,
)

/** The styles a theme carries; read through the accessors in org.jetbrains.jewel.ui.theme. */
class JewelStyles(
    val defaultButton: ButtonStyle,
    val outlinedButton: ButtonStyle,
    val menu: MenuStyle,
    val popupContainer: PopupContainerStyle,
    val comboBox: ComboBoxStyle,
    val tooltip: TooltipStyle,
    val scrollbar: ScrollbarStyle,
) {
    companion object {
        /**
         * Every value is fixed for light or dark except the text, info and border colours taken
         * from colors, whereas Jewel builds its styles from the theme definitions or the IDE's
         * look and feel.
         */
        fun of(isDark: Boolean, colors: GlobalColors): JewelStyles {
            val accent = Color(0xFF3574F0)
            val accentHover = if (isDark) Color(0xFF4A85F5) else Color(0xFF3369D6)
            val disabled = if (isDark) Color(0xFF393B40) else Color(0xFFDFE1E5)
            val surface = if (isDark) Color(0xFF2B2D30) else Color.White
            val text = colors.text.normal
            fun solid(c: Color) = SolidColor(c)
            val defaultButton = ButtonColors(
                solid(accent), solid(disabled), solid(accentHover),
                Color.White, colors.text.disabled, Color.White,
                solid(accent), solid(disabled), solid(accentHover),
            )
            val outlinedButton = ButtonColors(
                solid(surface), solid(surface), solid(surface),
                text, colors.text.disabled, text,
                solid(if (isDark) Color(0xFF4E5157) else Color(0xFFC9CCD6)), solid(disabled), solid(colors.text.info),
            )
            val menuBackground = if (isDark) Color(0xFF2B2D30) else Color.White
            return JewelStyles(
                defaultButton = ButtonStyle(defaultButton),
                outlinedButton = ButtonStyle(outlinedButton),
                menu = MenuStyle(
                    MenuColors(menuBackground, if (isDark) Color(0xFF2E436E) else Color(0xFFD5E1FF), text, colors.borders.normal),
                    MenuMetrics(DpOffset(0.dp, 2.dp)),
                ),
                popupContainer = PopupContainerStyle(PopupContainerMetrics(DpOffset(0.dp, 2.dp))),
                comboBox = ComboBoxStyle(ComboBoxMetrics(200.dp, PaddingValues(vertical = 6.dp))),
                tooltip = TooltipStyle(
                    TooltipColors(if (isDark) Color(0xFF393B40) else Color(0xFF27282E), Color(0xFFDFE1E5), colors.borders.normal),
                    TooltipMetrics(PaddingValues(horizontal = 8.dp, vertical = 6.dp), 800.milliseconds,
                        TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 16.dp))),
                ),
                scrollbar = ScrollbarStyle(
                    ScrollbarColors(
                        thumbBackground = if (isDark) Color(0x59808080) else Color(0x33000000),
                        thumbBackgroundActive = if (isDark) Color(0x8C808080) else Color(0x80000000),
                        thumbBorder = if (isDark) Color(0x59808080) else Color(0x33000000),
                        thumbBorderActive = if (isDark) Color(0x8C808080) else Color(0x80000000),
                        trackBackground = Color.Transparent,
                        trackBackgroundExpanded = if (isDark) Color(0x1A808080) else Color(0x0D000000),
                    ),
                    ScrollbarMetrics(CornerSize(100), 20.dp),
                    TrackClickBehavior.JumpToSpot,
                    ScrollbarVisibility.WhenScrolling(
                        trackThickness = 11.dp,
                        trackThicknessExpanded = 14.dp,
                        trackPadding = PaddingValues(start = 7.dp, end = 2.dp),
                        trackPaddingWithBorder = PaddingValues(start = 6.dp, end = 1.dp),
                        trackPaddingExpanded = PaddingValues(start = 7.dp, end = 2.dp),
                        lingerDuration = 700.milliseconds,
                        expandAnimationDuration = 125.milliseconds,
                    ),
                ),
            )
        }
    }
}
