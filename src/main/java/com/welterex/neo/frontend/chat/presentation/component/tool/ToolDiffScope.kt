/*
 * Gives tool UI one showDiff call that sends the captured file comparisons to the chat action
 * handler, so callers hold neither.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.runtime.Immutable
import com.welterex.neo.frontend.chat.domain.model.diffsession.FileComparison
import com.welterex.neo.frontend.chat.presentation.action.ChatAction

@Immutable
interface ToolDiffScope {
    fun showDiff()
}

internal fun ToolDiffScope(
    comparisons: List<FileComparison>,
    onAction: (ChatAction) -> Unit,
): ToolDiffScope = object : ToolDiffScope {
    // Each call sends a new ShowToolDiff action, so repeated calls send it again.
    override fun showDiff() {
        onAction(ChatAction.ShowToolDiff(comparisons))
    }
}
