/*
 * Diffs each set of connected backend ids against the last one, held in a shared Ref, and
 * refreshes the view model only for new ids.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Refreshes worktrees and every backend that became connected since the last emission.
internal class ConnectedBackendsCollector(
    private val previous: Ref.ObjectRef<Set<String>>,
    private val viewModel: HistoryViewModel
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        val added = value - previous.element
        // Stored before the disposed check, so ids seen while disposed never count as added later;
        // removed ids trigger nothing.
        previous.element = value
        if (added.isNotEmpty() && !viewModel.disposed.get()) {
            viewModel.refreshWorktrees()
            added.forEach(viewModel::refreshBackend)
        }
    }
}
