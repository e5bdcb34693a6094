@file:JvmName("FacadeToolPathNavigatorKt")

package com.welterex.neo.frontend.chat.infrastructure.facade

import com.welterex.neo.platform.facade.files.EditorPosition
import com.welterex.neo.plugin.engine.api.model.LineColumn
import com.welterex.neo.plugin.engine.api.model.LinePosition
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Converts to an editor position; a [LineColumn.LineEnd] column falls back to
 * column 1.
 */
internal fun LinePosition.toEditorPosition() =
    EditorPosition(line, column = when (val at = column) {
        is LineColumn.At -> at.column
        LineColumn.LineEnd -> 1
    })

/**
 * Strips one pair of surrounding angle brackets, if present; any other
 * bracket shape stays part of the text.
 */
internal fun withoutAngleBrackets(token: String): String =
    ANGLE_WRAPPED.matchEntire(token)?.groupValues?.get(1) ?: token

/**
 * The .+ needs at least one character, so "<>" stays as is, and "<<a>>" loses only its outer pair.
 */
private val ANGLE_WRAPPED = Regex("""^<(.+)>$""")

/**
 * The recognized line/column suffix forms, in order: `:line[:column]`,
 * `#Lline[:column][-range]` and `#Lline[Ccolumn][-Lrange]`.
 */
internal val POSITION_SUFFIXES = listOf(
    Regex(""":(\d{1,9})(?::(\d{1,9}))?$"""),
    Regex("""#L(\d{1,9})(?::(\d{1,9}))?(?:-\d{1,9}(?::\d{1,9})?)?$"""),
    Regex("""#L(\d{1,9})(?:C(\d{1,9}))?(?:-L\d{1,9}(?:C\d{1,9})?)?$""", RegexOption.IGNORE_CASE),
)
