package com.welterex.neo.plugin.engine.api.model

/** Line location with a column. */
data class LinePosition(
    /** Source line. */
    val line: Int,

    /** Column of [line], or the line end. */
    val column: LineColumn,
)
