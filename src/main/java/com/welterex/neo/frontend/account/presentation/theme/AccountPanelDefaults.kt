package com.welterex.neo.frontend.account.presentation.theme

import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.theme.TextSize

/**
 * Sizing and alpha tokens shared by the account panel sections.
 */
object AccountPanelDefaults {
    /** Gap between stacked info rows. */
    val RowSpacing = 6.dp

    /** Vertical spacing between the account sections. */
    val SectionSpacing = 12.dp

    /** Inner spacing within a section. */
    val SectionContentSpacing = 8.dp

    /** Height cap of the panel. */
    val MaxHeight = 480.dp

    /** Vertical inset of a section divider. */
    val SectionVerticalPadding = 6.dp

    /** Section header label size. */
    val HeaderFontSize = TextSize.sectionHeader

    /** Horizontal inset of inline notices. */
    val NoticeHorizontalPadding = 8.dp

    /** Tinted icon-circle diameter. */
    val IconCircleSize = 36.dp

    /** Glyph size inside an icon circle. */
    val IconSize = 18.dp

    /** Fill alpha behind an icon-circle accent hue. */
    const val IconCircleFillAlpha = 0.12f

    /** Gap between an icon circle and the text beside it. */
    val IconTextGap = 10.dp

    /** Height of the balance progress bar. */
    val BalanceBarHeight = 6.dp

    /** Fraction of the row width a balance-loading placeholder bar spans. */
    const val BalanceSkeletonWidthFraction = 0.45f

    /** Alpha of the balance bar track. */
    const val BalanceTrackAlpha = 0.25f

    /** Line cap for value text. */
    const val ValueMaxLines = 2
}
