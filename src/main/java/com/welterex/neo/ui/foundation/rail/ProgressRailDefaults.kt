/*
 * Stateless constants for drawing the progress rail: dp sizes for nodes, connectors and padding,
 * sp text sizes, and opacity fractions for each step state.
 */
package com.welterex.neo.ui.foundation.rail

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Centralised dimensions, alphas and paddings for the progress rail.
 */
object ProgressRailDefaults {
    // ── Node ────────────────────────────────────────────────────────────────
    val NodeSize            = 22.dp
    val NodeBorderWidth      = 2.dp
    val CurrentRingWidth     = 3.dp
    /**
     * At 12dp the icon is just over half the 22dp NodeSize.
     */
    val NodeIconSize         = 12.dp

    // ── Connector ───────────────────────────────────────────────────────────
    val ConnectorHeight      = 2.dp
    /** Horizontal inset of the connectors. */
    val ConnectorInset        = 14.dp

    // ── Layout ───────────────────────────────────────────────────────────────
    val TopPadding           = 12.dp
    /**
     * Top and horizontal padding are both 12dp, while the bottom is smaller at 10dp.
     */
    val HorizontalPadding    = 12.dp
    val BottomPadding        = 10.dp
    val LabelGap             = 4.dp
    val StepHorizontalPadding = 2.dp

    // ── Typography ───────────────────────────────────────────────────────────
    val NumberSize           = 11.sp
    val TitleSize            = 12.sp
    val SubtitleSize         = 11.sp

    // ── State styling ────────────────────────────────────────────────────────
    val CheckedColor         = Color.White
    /**
     * Alphas are fractions from 0 to 1, so 0.7f keeps locked steps at 70 percent opacity.
     */
    const val LockedAlpha      = 0.7f
    const val CurrentRingAlpha = 0.3f
    const val ConnectorDoneAlpha = 0.6f
}
