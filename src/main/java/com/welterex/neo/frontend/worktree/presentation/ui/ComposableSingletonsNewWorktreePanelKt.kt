/*
 * Holds two shared composable lambdas, one for creating and one for cancelling a worktree. Each
 * draws a Jewel Text whose label is looked up from a string resource key.
 */
package com.welterex.neo.frontend.worktree.presentation.ui

import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Text

internal object `ComposableSingletons$NewWorktreePanelKt` {
    val `lambda$1896073107`: @Composable () -> Unit = {
        Text(stringResource("worktree.create"))
    }

    val `lambda$-386336072`: @Composable () -> Unit = {
        Text(stringResource("worktree.cancel"))
    }
}
