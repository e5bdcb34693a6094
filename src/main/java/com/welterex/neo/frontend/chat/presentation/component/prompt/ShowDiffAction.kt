/*
 * Adds a Show Diff button to a changed-file row, using the shared diff button with the scope's
 * showDiff as its click handler.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.welterex.neo.frontend.chat.presentation.component.diff.ShowDiffButton
import com.welterex.neo.frontend.chat.presentation.theme.ChangesTabDefaults

/** `Show Diff` — shows the diff of this changed file. */
@Composable
fun ChangedFileScope.ShowDiffAction(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then the countGap start padding and the test tag used to
    // find the button.
    ShowDiffButton(::showDiff, modifier.padding(start = ChangesTabDefaults.CountGap).testTag("chat-changes-tab-show-diff"))
}
