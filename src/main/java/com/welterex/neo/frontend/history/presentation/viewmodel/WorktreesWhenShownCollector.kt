/*
 * Refreshes worktrees on each Boolean emission regardless of its value, skipping only once the
 * view model is disposed.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class WorktreesWhenShownCollector(private val viewModel: HistoryViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!viewModel.disposed.get()) viewModel.refreshWorktrees()
    }
}
