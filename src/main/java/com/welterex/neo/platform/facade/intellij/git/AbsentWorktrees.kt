/*
 * Implements Worktrees for a root without a git repository: both queries return empty lists, and
 * every creation attempt fails with a failure naming the root path.
 */
package com.welterex.neo.platform.facade.intellij.git

import com.welterex.neo.platform.facade.git.Worktree
import com.welterex.neo.platform.facade.git.WorktreeCreation
import com.welterex.neo.platform.facade.git.WorktreeRequest
import com.welterex.neo.platform.facade.git.Worktrees
import com.welterex.neo.failure.PlatformFacadeFailures
import java.nio.file.Path

internal class AbsentWorktrees(private val root: Path) : Worktrees {
	override suspend fun list(): List<Worktree> = emptyList()

	override suspend fun branches(): List<String> = emptyList()

	/**
	 * Returns the same missing-repository failure that IntellijWorktrees.create returns when no
	 * repository matches the root.
	 */
	override suspend fun create(request: WorktreeRequest): WorktreeCreation =
		WorktreeCreation.Failed(PlatformFacadeFailures.WorktreeRepositoryMissing(root.toString()))
}
