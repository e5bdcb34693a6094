/*
 * Builds a new IntellijWorktrees for the given project and root on every call, keeping no cache or
 * shared state.
 */
package com.welterex.neo.platform.facade.intellij.git

import com.welterex.neo.platform.facade.git.Worktrees
import com.intellij.openapi.project.Project
import java.nio.file.Path

class IntellijWorktreesFactory : WorktreesFactory {
	override fun create(project: Project, root: Path): Worktrees = IntellijWorktrees(project, root)
}
