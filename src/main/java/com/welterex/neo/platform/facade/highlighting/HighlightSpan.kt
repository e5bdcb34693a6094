/*
 * Marks one stretch of highlighted text, between two offsets, with the style to draw it in.
 */
package com.welterex.neo.platform.facade.highlighting

data class HighlightSpan(
    val start: Int,
    val end: Int,
    val style: HighlightStyle,
)
