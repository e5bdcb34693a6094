/*
 * Holds the bottom sheet's defaults: a scrim alpha, a height fraction, fixed spacing and sizes,
 * and a close icon tint that depends on the theme and is read during composition.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.theme.NeoColors
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * [BottomSheet] 的默认值。
 *
 * 颜色为 [Composable] 读 [JewelTheme]（dark/light [isDark] 分支），
 * 尺寸/比例为普通常量。
 */
object BottomSheetDefaults {
    /** 遮罩透明度。 */
    const val ScrimAlpha = 0.3f

    /** 高度占容器比例。 */
    const val HeightFraction = 0.7f

    /**
     * These Dp sizes are plain vals because const only accepts primitives and String, unlike the
     * Float alpha and fraction above.
     */
    val HeaderPadding: Dp = 10.dp
    val HeaderVerticalPadding: Dp = 4.dp
    val HeaderHeight: Dp = 24.dp

    val HeaderIconSize: Dp = 16.dp
    val HeaderButtonSize: Dp = 22.dp
    val CloseButtonStartPadding: Dp = 4.dp

    /**
     * Padding around the sheet's content area, the same 10 dp as HeaderPadding.
     */
    val ContentPadding: Dp = 10.dp

    val DividerThickness: Dp = 1.dp
    val BorderWidth: Dp = 1.dp

    /** 标题栏关闭按钮图标色（dark/light [JewelTheme.isDark] 分支）。 */
    @Composable
    @ReadOnlyComposable
    fun closeIconTint(): Color = if (JewelTheme.isDark) NeoColors.sheetIconTintDark else NeoColors.sheetIconTintLight
}
