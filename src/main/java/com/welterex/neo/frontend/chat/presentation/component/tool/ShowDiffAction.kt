/*
 * Renders a diff button as an extension of ToolDiffScope, so any tool UI with that scope gets a
 * tagged button whose click calls the scope's showDiff.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.welterex.neo.frontend.chat.presentation.component.diff.ShowDiffButton

/**
 * Diff button that opens the scope's diff through [ToolDiffScope.showDiff].
 */
@Composable
fun ToolDiffScope.ShowDiffAction(modifier: Modifier = Modifier) {
    ShowDiffButton(
        onClick = ::showDiff,
        modifier = modifier.testTag("tool-show-diff-button"),
    )
}
