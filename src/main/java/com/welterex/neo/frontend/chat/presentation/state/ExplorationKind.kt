/*
 * Ties each exploration kind to a tool kind and builds phrases by adding suffixes to its resource
 * key prefix.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.plugin.engine.api.model.ToolKind
import com.welterex.neo.ui.foundation.text.UiText

enum class ExplorationKind(
    val toolKind: ToolKind,
    private val keyPrefix: String,
) {
    READ(ToolKind.READ, "tool.exploration.read"),
    SEARCH(ToolKind.SEARCH, "tool.exploration.search"),
    FETCH(ToolKind.FETCH, "tool.exploration.fetch"),
    ;

    /**
     * Only the leading phrase uses the done key; for example, READ with leading false gives
     * tool.exploration.read.doneNext.
     */
    internal fun countPhrase(count: Int, leading: Boolean): UiText =
        UiText.Resource(
            key = if (leading) "$keyPrefix.done" else "$keyPrefix.doneNext",
            args = listOf(count),
        )

    /**
     * A null fileName uses the running key, which takes no arguments.
     */
    internal fun runningPhrase(fileName: String?): UiText =
        if (fileName != null) {
            UiText.Resource(key = "$keyPrefix.runningFile", args = listOf(fileName))
        } else {
            UiText.Resource(key = "$keyPrefix.running")
        }
}
