/*
 * Selects a column either by explicit number or as the line's end.
 */
package com.welterex.neo.plugin.engine.api.model

/** Column position within a line. */
sealed interface LineColumn {
    data class At(val column: Int) : LineColumn

    /** End of the addressed line. */
    data object LineEnd : LineColumn
}
