/*
 * Keeps a live list of git worktrees and the selected chat directory, which starts at the root.
 * Construction starts an asynchronous reload in the given scope. Each reload replaces the list and
 * moves the selection back to the root if its path is no longer listed. added reloads before it
 * selects, so the new path is already in the list and the next reload keeps it selected.
 */
package com.welterex.neo.frontend.worktree.application

import com.welterex.neo.frontend.history.application.port.ChatDirectoryPort
import com.welterex.neo.platform.facade.git.Worktree
import com.welterex.neo.platform.facade.git.Worktrees
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WorktreeDirectoryManager(
  private val scope: CoroutineScope,
  private val worktrees: Worktrees,
  val root: Path,
) : ChatDirectoryPort {
  private val trees = MutableStateFlow<List<Worktree>>(emptyList())
  val list: StateFlow<List<Worktree>> = trees.asStateFlow()

  private val selection = MutableStateFlow(root)
  override val selected: StateFlow<Path> = selection.asStateFlow()

  init {
    refresh()
  }

  override fun refresh() {
    scope.launch { reload() }
  }

  override fun select(path: Path) {
    selection.value = path
  }

  /**
   * Asks worktrees for a fresh list instead of reading the cached flow, and always puts the root
   * first.
   */
  override suspend fun directories(): List<Path> = listOf(root) + worktrees.list().map { it.path }

  suspend fun added(path: Path) {
    reload()
    selection.value = path
  }

  private suspend fun reload() {
    val directories = worktrees.list()
    trees.value = directories
    // The root is never checked against the list, so a root selection always survives.
    if (selection.value == root) return
    // Fall back to the root when the selected worktree is no longer listed.
    if (directories.none { it.path == selection.value }) {
      selection.value = root
    }
  }
}
