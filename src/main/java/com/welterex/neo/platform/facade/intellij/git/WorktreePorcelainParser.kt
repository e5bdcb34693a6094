/*
 * Turns the lines of `git worktree list --porcelain` into `Worktree` values. `blocks` splits the
 * lines on blank lines into one group per worktree. `toWorktree` then reads each group's path and
 * branch, and drops bare, prunable or unparseable entries. Paths are made absolute and normalized,
 * and the branch loses its `refs/heads/` prefix. A block without a branch line counts as detached.
 */
package com.welterex.neo.platform.facade.intellij.git

import com.welterex.neo.platform.facade.git.Worktree
import com.welterex.neo.platform.facade.git.WorktreeHead
import java.nio.file.InvalidPathException
import java.nio.file.Path

/** Line prefixes and markers of the porcelain worktree output. */
private const val WORKTREE = "worktree "
private const val BRANCH = "branch "
private const val BRANCH_REF_PREFIX = "refs/heads/"
/**
 * The prunable marker appears alone or followed by a reason, so `toWorktree` checks both forms.
 */
private const val PRUNABLE = "prunable"
private const val BARE = "bare"

/**
 * Parses `git worktree list --porcelain` by splitting it into blocks, one per
 * worktree, and skipping blocks without a usable path.
 */
internal fun parsePorcelainWorktrees(lines: List<String>): List<Worktree> =
  blocks(lines).mapNotNull(::toWorktree)

private fun blocks(lines: List<String>): List<List<String>> {
  val blocks = mutableListOf<List<String>>()
  // Holds the lines of the block being read. It is copied before clearing, so blocks already
  // emitted stay unchanged.
  val current = mutableListOf<String>()
  // A guaranteed sentinel flushes the final block without treating EOF as a
  // special case inside the loop.
  (lines + "").forEach { line ->
    if (line.isBlank()) {
      // Leading or repeated blank lines produce no empty blocks; e.g. `["worktree /a", "", "",
      // "worktree /b"]` yields two blocks.
      if (current.isNotEmpty()) {
        blocks += current.toList()
        current.clear()
      }
    }
    else {
      current += line
    }
  }
  return blocks
}

private fun toWorktree(block: List<String>): Worktree? {
  // Only the first worktree line is used. A block without one has no path and yields nothing.
  val pathLine = block.firstOrNull { it.startsWith(WORKTREE) } ?: return null
  // Bare and prunable entries are skipped.
  if (block.any { it == BARE || it == PRUNABLE || it.startsWith("$PRUNABLE ") }) return null
  val path = try {
    // A relative path is resolved against the process's current working directory.
    Path.of(pathLine.removePrefix(WORKTREE)).toAbsolutePath().normalize()
  }
  catch (_: InvalidPathException) {
    return null
  }
  // Only a `refs/heads/` ref is shortened: `branch refs/heads/main` gives `main`, while any other
  // ref keeps its full name.
  val branch = block.firstOrNull { it.startsWith(BRANCH) }
    ?.removePrefix(BRANCH)
    ?.removePrefix(BRANCH_REF_PREFIX)
  return Worktree(path, branch?.let(WorktreeHead::Branch) ?: WorktreeHead.Detached)
}
