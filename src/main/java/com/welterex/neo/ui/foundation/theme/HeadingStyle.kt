/*
 * Builds heading styles by copying the ambient Jewel LocalTextStyle and overriding only size and
 * weight from HeadingStyleDefaults. The getters are read-only composables, so they must be read
 * inside composition, and they re-resolve whenever LocalTextStyle changes.
 */
package com.welterex.neo.ui.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/**
 * Zone-heading text styles, each derived from the ambient [LocalTextStyle] so
 * they keep its font family (a bare `TextStyle(fontSize, <weight>)` would
 * drop it). Values live in [HeadingStyleDefaults].
 */
object HeadingStyle {

    /** Top-of-zone title — the largest heading. */
    val title: TextStyle
        /**
         * For example, an ambient 13sp Normal style becomes 18sp SemiBold, keeping its font
         * family, color and line height.
         */
        @Composable @ReadOnlyComposable get() = heading(HeadingStyleDefaults.TitleSize, FontWeight.SemiBold)

    /** Section header. */
    val Section: TextStyle
        @Composable @ReadOnlyComposable get() = heading(HeadingStyleDefaults.SectionSize, FontWeight.SemiBold)

    /** Sub-section / panel header. */
    val subsection: TextStyle
        @Composable @ReadOnlyComposable get() = heading(HeadingStyleDefaults.SubsectionSize, FontWeight.Medium)

    /**
     * It only reads a composition local and remembers nothing, which is what makes
     * ReadOnlyComposable valid here.
     */
    @Composable
    @ReadOnlyComposable
    private fun heading(size: TextUnit, weight: FontWeight): TextStyle =
        LocalTextStyle.current.copy(fontSize = size, fontWeight = weight)
}
