/*
 * Declares the extension point through which a worktree backend is supplied for each repository
 * root. Callers go through `worktrees`, which uses only the first registered factory. When none is
 * registered it falls back to `AbsentWorktrees`, so it always returns a backend.
 */
package com.welterex.neo.platform.facade.intellij.git

import com.welterex.neo.platform.facade.git.Worktrees
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.nio.file.Path

/** Extension point that supplies the worktree backend for a repository root. */
interface WorktreesFactory {
  fun create(project: Project, root: Path): Worktrees

  companion object {
    /**
     * The extension list is read on every call, so the factories registered at that moment decide
     * the backend.
     */
    private val EP_NAME = ExtensionPointName<WorktreesFactory>("com.welterex.neo.worktreesFactory")

    /** The first registered factory's worktrees, or [AbsentWorktrees] when no factory is registered. */
    fun worktrees(project: Project, root: Path): Worktrees =
      EP_NAME.extensionList.firstOrNull()?.create(project, root) ?: AbsentWorktrees(root)
  }
}
