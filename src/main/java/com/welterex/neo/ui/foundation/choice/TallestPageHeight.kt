/*
 * Private data class holding a width and a height as integers.
 */
package com.welterex.neo.ui.foundation.choice

internal data class TallestPageHeight(
    val width: Int,
    val height: Int,
)
