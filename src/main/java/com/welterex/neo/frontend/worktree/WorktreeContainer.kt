/*
 * Holds the worktree directory manager, the grouping flow derived from its list, and the view
 * model built on that same manager.
 */
package com.welterex.neo.frontend.worktree

import com.welterex.neo.frontend.history.domain.model.HistoryGrouping
import com.welterex.neo.frontend.worktree.application.WorktreeDirectoryManager
import com.welterex.neo.frontend.worktree.presentation.WorktreeViewModel
import kotlinx.coroutines.flow.StateFlow

class WorktreeContainer(
    val directories: WorktreeDirectoryManager,
    val grouping: StateFlow<HistoryGrouping>,
    val viewModel: WorktreeViewModel,
)
