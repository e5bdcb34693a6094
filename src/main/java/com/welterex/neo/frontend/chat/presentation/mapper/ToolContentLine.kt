/*
 * Pairs one line of tool content text with its display kind.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

internal data class ToolContentLine(
    val text: String,
    val kind: ToolContentLineKind,
)
