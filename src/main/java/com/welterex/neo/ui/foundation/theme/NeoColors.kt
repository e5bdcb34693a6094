/*
 * Holds fixed ARGB colors alongside composable getters that alias Jewel theme tokens, and maps a
 * Severity to an accent or text color. The fixed values ignore the theme. The getters and the Info
 * branch read JewelTheme, so they must be called in composition. textColorOf reuses of only for
 * Info, so the two agree on that case.
 */
package com.welterex.neo.ui.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import com.welterex.neo.ui.foundation.Severity
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Ad-hoc color constants that don't fit InteractionFill, plus aliases for the
 * Jewel content, focus and border tokens.
 */
object NeoColors {
    /**
     * A read-only composable getter that resolves the current theme's text.normal on every read.
     */
    val Content: Color @Composable @ReadOnlyComposable get() = JewelTheme.globalColors.text.normal
    // Semantic colors for non-text use
    val error = Color(0xFFD64A4A)
    /**
     * successBackground reuses these RGB channels with a 0x22 alpha byte, so change both together.
     */
    val success = Color(0xFF3AA655)
    /** Translucent [success] fill. */
    val successBackground: Color = Color(0x223AA655)
    val warning = Color(0xFFE0A93A)
    /** Selection / focus accent. */
    val focused: Color @Composable @ReadOnlyComposable get() = JewelTheme.globalColors.outlines.focused
    /**
     * Hairline / outline tone, `globalColors.borders.normal`.
     * Prefer this alias over calling `borders.normal` directly, so the tone can be
     * tuned in one place.
     */
    val border: Color @Composable @ReadOnlyComposable get() = JewelTheme.globalColors.borders.normal
    /**
     * Each of these literals has an FF alpha byte, so it is opaque and looks the same in light and
     * dark themes.
     */
    val Info = Color(0xFF4986C9)
    val working = Color(0xFF3B82F6)
    val neutral = Color(0xFF8A8A8A)
    val disabled = Color(0xFFC9CCD6)
    // Match highlight (translucent amber)
    val matchHighlight = Color(0x59D6AE58)
    /** Info-severity text accents for dark and light themes; see [of]. */
    val AccentTextDark = Color(0xFF9DBEFA)
    /**
     * Returned by of for Info when JewelTheme.isDark is false.
     */
    val AccentTextLight = Color(0xFF1F4AA8)
    /** Icon tints fixed per theme for the toolbar sheet. */
    val sheetIconTintLight = Color(0xFF6C707E)
    val sheetIconTintDark = Color(0xFFCED0D6)

    /**
     * Accent color for a severity. Info picks the dark or light accent text
     * color for the current theme.
     */
    @Composable
    @ReadOnlyComposable
    fun of(severity: Severity): Color = when (severity) {
        // This when has no else branch, so adding a Severity value fails to compile until both
        // this method and textColorOf handle it.
        Severity.Error   -> error
        Severity.Warning -> warning
        // In a dark theme Info yields AccentTextDark, in a light theme AccentTextLight. Every
        // other severity returns the same constant in both themes.
        Severity.Info    -> if (JewelTheme.isDark) AccentTextDark else AccentTextLight
        Severity.Success -> success
        Severity.Neutral -> neutral
    }

    /**
     * Text color for a severity: Jewel's text error / warning tokens, the [of]
     * accent for Info, and text.info for success and neutral.
     */
    @Composable
    @ReadOnlyComposable
    fun textColorOf(severity: Severity): Color = when (severity) {
        Severity.Error -> JewelTheme.globalColors.text.error
        Severity.Warning -> JewelTheme.globalColors.text.warning
        // Delegates to of, so Info text matches the Info accent. success and neutral text use
        // text.info instead of their own accent colors.
        Severity.Info -> of(severity)
        Severity.Success, Severity.Neutral -> JewelTheme.globalColors.text.info
    }
}
