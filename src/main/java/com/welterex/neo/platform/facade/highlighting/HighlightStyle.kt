/*
 * Describes how a span is drawn: optional foreground and background colours as ARGB ints, plus
 * bold and italic flags.
 */
package com.welterex.neo.platform.facade.highlighting

data class HighlightStyle(
    val argb: Int?,
    val backgroundArgb: Int?,
    val bold: Boolean,
    val italic: Boolean,
)
