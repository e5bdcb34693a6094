/*
 * Shared corner shapes for the theme: a fixed scale of rounded rectangles built from the Radius dp
 * values, a fully rounded pill, and helpers that round just one edge.
 */
package com.welterex.neo.ui.foundation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Neo shape tokens.
 */
object NeoShapes {
    val none: RoundedCornerShape = RoundedCornerShape(0.dp)
    val extraSmall: RoundedCornerShape = RoundedCornerShape(Radius.ExtraSmall)
    val small: RoundedCornerShape = RoundedCornerShape(Radius.Small)
    val medium: RoundedCornerShape = RoundedCornerShape(Radius.medium)
    val large: RoundedCornerShape = RoundedCornerShape(Radius.Large)
    val extraLarge: RoundedCornerShape = RoundedCornerShape(Radius.ExtraLarge)
    /**
     * The Int argument is a percentage of the shorter side, so 50 turns both ends into semicircles
     * at any height.
     */
    val pill: RoundedCornerShape = RoundedCornerShape(50)

    object Radius {
        val ExtraSmall: Dp = 4.dp
        val Small: Dp = 5.dp
        val medium: Dp = 6.dp
        val Large: Dp = 8.dp
        val ExtraLarge: Dp = 10.dp
    }

    /**
     * The bottom corners are left at their zero default, so only the top edge is rounded; bottom
     * mirrors this.
     */
    fun top(radius: Dp): RoundedCornerShape = RoundedCornerShape(
        topStart = radius,
        topEnd = radius,
    )

    fun bottom(radius: Dp): RoundedCornerShape = RoundedCornerShape(
        bottomStart = radius,
        bottomEnd = radius,
    )
}
