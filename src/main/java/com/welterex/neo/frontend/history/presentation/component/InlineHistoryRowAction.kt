/*
 * These are row actions; each variant carries the String key declared on the interface, so
 * handlers can read it without matching on the variant.
 */
package com.welterex.neo.frontend.history.presentation.component

sealed interface InlineHistoryRowAction {
    val key: String

    data class Delete(override val key: String) : InlineHistoryRowAction

    data class Rename(override val key: String) : InlineHistoryRowAction
}
