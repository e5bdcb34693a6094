/*
 * Holds one shared composable lambda that renders NewWorktreeHeader with no arguments.
 */
package com.welterex.neo.frontend.worktree.presentation.ui

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$WorktreeBindingsKt` {
    val `lambda$776914523`: @Composable () -> Unit = {
        NewWorktreeHeader()
    }
}
