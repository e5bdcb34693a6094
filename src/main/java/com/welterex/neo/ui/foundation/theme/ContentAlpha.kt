/*
 * Opacity fractions from 0 to 1, applied to theme colors through copy(alpha). InteractionFill
 * turns hover, selection and press states into the Row and Button values. The rest serve muted
 * text, dividers, scrims and tinted containers.
 */
package com.welterex.neo.ui.foundation.theme

/**
 * Neo's greyscale and tint-fill opacities.
 *
 * Muted strata: [Muted] for secondary labels, timestamps and hints; [Dim] for
 * the deepest muted strata (kind pills, footers, unmatched breadcrumbs).
 */
object ContentAlpha {
    /** Secondary content over text.normal (labels, timestamps, bodies). */
    const val Muted: Float = 0.55f

    /** Deepest muted stratum: kind pills, footers, chevrons, unmatched steps. */
    const val Dim: Float = 0.62f

    /** 1dp row dividers drawn in Border.default. */
    const val Divider: Float = 0.5f

    /** Full-viewport busy scrim behind the centered spinner. */
    const val Scrim: Float = 0.3f

    /** Unused area of a determinate (segmented) bar track. */
    const val TintFillFaint: Float = 0.08f

    /**
     * Tinted container fills (tags, banners, the download card) and the
     * active-workflow stripe leading a highlighted row.
     */
    const val TintFill: Float = 0.14f

    /** Pairs a [TintFill] container with a full-opacity severity border. */
    const val TintBorder: Float = 0.35f

    /** Row / button hover and selection fills (InteractionFill). */
    const val RowHover: Float = 0.05f
    /**
     * Selection outranks hover in InteractionFill.rowAlpha, so a selected row stays at 0.12 even
     * while hovered.
     */
    const val RowSelected: Float = 0.12f
    const val ButtonHover: Float = 0.13f
    /**
     * Press outranks hover in InteractionFill.buttonAlpha, so a hovered and pressed button gets
     * 0.19, not 0.13.
     */
    const val ButtonPressed: Float = 0.19f
}
