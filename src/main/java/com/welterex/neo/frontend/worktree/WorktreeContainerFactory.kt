/*
 * Builds the worktree container from a workspace context. The context's lifetime scope and
 * worktrees are shared by the directory manager and the view model, and the grouping state is
 * derived from the manager's directory list, so all three stay tied to one workspace root and
 * lifetime.
 */
package com.welterex.neo.frontend.worktree

import com.welterex.neo.frontend.history.domain.model.WorktreeGrouping
import com.welterex.neo.frontend.worktree.application.WorktreeDirectoryManager
import com.welterex.neo.frontend.worktree.presentation.WorktreeViewModel
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class WorktreeContainerFactory(
    private val ctx: WorkspaceContext,
) {
    fun create(): WorktreeContainer {
        val scope = ctx.lifetime.scope
        val root = ctx.workspace.workingDirectory
        val worktrees = ctx.worktrees

        val directories = WorktreeDirectoryManager(scope, worktrees, root)
        // Started eagerly, so the grouping is kept up to date for the whole scope lifetime; until
        // the first mapped value arrives, it holds a grouping of the root with no worktrees.
        val grouping =
            directories.list
                .map { WorktreeGrouping(root, it) }
                .stateIn(scope, SharingStarted.Eagerly, WorktreeGrouping(root, emptyList()))

        return WorktreeContainer(
            directories = directories,
            grouping = grouping,
            viewModel = WorktreeViewModel(scope, worktrees, directories),
        )
    }
}
