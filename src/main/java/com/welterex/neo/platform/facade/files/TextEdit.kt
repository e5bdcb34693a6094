package com.welterex.neo.platform.facade.files

/**
 * One replacement: swap the text occupying [range] with [text]. Inserting is a
 * `replace` of an empty (`start == end`) range; deleting is a `replace` with an empty
 * [text].
 */
public data class TextEdit(val range: TextRange, val text: String)
