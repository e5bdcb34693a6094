/*
 * Adapts the git4idea working tree holder to the facade's worktree model. Listing maps each held
 * working tree to a `Worktree`. Reloading only schedules a rescan and returns no result.
 */
package com.welterex.neo.platform.facade.intellij.git

import com.welterex.neo.platform.facade.git.Worktree
import com.welterex.neo.platform.facade.git.WorktreeHead
import git4idea.GitStandardLocalBranch
import git4idea.GitWorkingTree
import git4idea.repo.GitRepository
import java.nio.file.Path

/** The repository's worktrees, as currently held by its working tree holder. */
internal fun GitRepository.knownWorktrees(): List<Worktree> =
  workingTreeHolder.workingTrees.map { it.toWorktree() }

/** Asks the working tree holder to rescan the repository's worktrees. */
internal fun GitRepository.reloadWorktrees() = workingTreeHolder.scheduleReload()

private fun GitWorkingTree.toWorktree(): Worktree {
  // Absolute, normalized paths let these worktrees compare equal to ones the porcelain parser
  // builds for the same directory.
  val path = Path.of(path.path).toAbsolutePath().normalize()
  // A working tree with no current branch is reported as detached.
  val head = currentBranch
    ?.let { WorktreeHead.Branch(it.name) }
    ?: WorktreeHead.Detached
  return Worktree(path, head)
}
