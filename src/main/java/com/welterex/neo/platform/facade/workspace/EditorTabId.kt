/*
 * A tab id that code outside the class can only obtain through parse.
 */
package com.welterex.neo.platform.facade.workspace

@JvmInline
value class EditorTabId private constructor(
    val value: String,
) {
    companion object {
        /**
         * Blank input such as "  " gives null, so every id holds non-blank text.
         */
        fun parse(raw: String): EditorTabId? = raw.takeIf { it.isNotBlank() }?.let { EditorTabId(it) }
    }
}
