/*
 * Holds fixed design values for the history screen: dp sizes and gaps, alpha fractions, rotation
 * and arc angles, and three animation specs. Almost all are plain constants. GroupChatIndent is
 * derived from pill and card paddings: 4 + 14 + 6 − 4 − 2 gives 18.dp, so changing any of those
 * five values moves grouped chat rows. NoMatchFace holds fractions of the icon size.
 */
package com.welterex.neo.frontend.history.presentation.theme

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.motion.Motion
import com.welterex.neo.ui.foundation.theme.NeoShapes

/**
 * Dimensions, alphas and animation specs for the history screen.
 */
internal object HistoryScreenDefaults {
    /** Vertical gap between sections. */
    val SectionSpacing: Dp = 2.dp

    /** Row shape; the theme's pill shape. */
    val RowShape: RoundedCornerShape = NeoShapes.pill

    /* ── chat row ────────────────────────────────────────────── */
    val CardPaddingHorizontal: Dp = 4.dp
    val CardPaddingVertical: Dp = 2.dp
    /**
     * CardPaddingHorizontal and this value are subtracted in GroupChatIndent, so widening either
     * one shrinks the grouped-row indent.
     */
    val CardRowTextPaddingHorizontal: Dp = 2.dp
    val CardRowTextPaddingVertical: Dp = 2.dp
    val CardRowTextSpacing: Dp = 5.dp

    /** Menu button and menu item sizes. */
    val MenuButtonSize: Dp = 20.dp
    val MenuItemIconSize: Dp = 16.dp
    val MenuItemIconSpacing: Dp = 4.dp
    val MenuActionPaddingHorizontal: Dp = 2.dp

    /** Alpha for metadata shown on hover. */
    const val HoverMetaAlpha: Float = 0.65f

    /** Alpha for muted content. */
    const val MutedAlpha: Float = 0.45f

    /* ── layout ──────────────────────────────────────────────── */
    val SearchBottomPadding: Dp = 8.dp

    /* ── folder pill + grouping ──────────────────────────────── */
    val PillHeight: Dp = 26.dp
    /**
     * PillPaddingStart adds into GroupChatIndent; PillPaddingEnd does not.
     */
    val PillPaddingStart: Dp = 4.dp
    val PillPaddingEnd: Dp = 4.dp
    val PillSpacing: Dp = 6.dp
    val PillTopSpacing: Dp = 4.dp
    /**
     * ChevronSize is also added into GroupChatIndent, so a larger chevron pushes grouped rows
     * further right.
     */
    val ChevronSize: Dp = 14.dp
    val LoadingIndicatorSize: Dp = 12.dp

    /** Chevron rotation when its group is collapsed. */
    const val ChevronCollapsedDegrees: Float = -90f

    /** Animation specs for showing, moving and resizing a group's rows. */
    val GroupFadeSpec: FiniteAnimationSpec<Float> = Motion.long()
    /**
     * All three specs come from Motion.long(), typed for alpha, offset and size, so fade, move and
     * resize use the same motion setting.
     */
    val GroupPlacementSpec: FiniteAnimationSpec<IntOffset> = Motion.long()
    val GroupSizeSpec: FiniteAnimationSpec<IntSize> = Motion.long()

    /**
     * Indent of a grouped chat row, so its text lines up with the text of the group's pill.
     */
    val GroupChatIndent: Dp =
        PillPaddingStart + ChevronSize + PillSpacing -
            CardPaddingHorizontal - CardRowTextPaddingHorizontal

    /** Pill fill alpha and the removed-row border alpha. */
    const val PillFillAlpha: Float = 0.06f
    /**
     * Alphas here are fractions in 0..1, applied as a low-opacity fill and a fainter border.
     */
    const val RemovedBorderAlpha: Float = 0.25f
    val PillBorderWidth: Dp = 1.dp
    val PillCountEndSpacing: Dp = 4.dp

    /* ── placeholder states ──────────────────────────────────── */
    val ScrollbarOutset: Dp = 6.dp
    val NoMatchIconSize: Dp = 48.dp
    val NoMatchSpacing: Dp = 8.dp
    val NoMatchStrokeWidth: Dp = 2.dp

    /**
     * Geometry of the no-match face, as fractions of the icon size.
     */
    object NoMatchFace {
        /** Eye dot scale. */
        const val DotScale: Float = 1.2f
        /**
         * On the 48.dp icon, 0.3 places the eyes 14.4.dp from the left edge.
         */
        const val EyesX: Float = 0.3f
        const val UpperEyeY: Float = 0.32f
        /**
         * The upper and lower eye heights, 0.32 and 0.68, sit symmetrically about the centre line
         * at 0.5.
         */
        const val LowerEyeY: Float = 0.68f
        /**
         * The mouth box spans 0.58 to 0.98 across and 0.15 to 0.85 down, so it stays inside the
         * icon.
         */
        const val MouthLeft: Float = 0.58f
        const val MouthTop: Float = 0.15f
        const val MouthWidth: Float = 0.4f
        const val MouthHeight: Float = 0.7f

        /** Mouth arc angles in degrees. */
        const val MouthStartAngle: Float = 120f
        /**
         * The arc starts at 120° and sweeps 120°, ending at 240°.
         */
        const val MouthSweepAngle: Float = 120f
    }
}
