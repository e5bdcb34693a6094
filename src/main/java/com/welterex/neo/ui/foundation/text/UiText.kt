/*
 * Represents display text as either a lookup key with format arguments or literal text.
 */
package com.welterex.neo.ui.foundation.text

sealed interface UiText {
    data class Resource(
        val key: String,
        val args: List<Any> = emptyList(),
    ) : UiText

    data class Raw(val value: String) : UiText
}
