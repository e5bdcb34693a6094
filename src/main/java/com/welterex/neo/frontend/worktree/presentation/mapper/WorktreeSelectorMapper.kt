/*
 * Turns a list of git worktrees into selector UI state, and can later lock that state to the cwd
 * of a started chat session. uiState builds one row per worktree; forChat then takes a state
 * uiState produced and freezes it.
 */
package com.welterex.neo.frontend.worktree.presentation.mapper

import com.welterex.neo.frontend.worktree.presentation.WorktreeRowUiState
import com.welterex.neo.frontend.worktree.presentation.WorktreeSelectorUiState
import com.welterex.neo.platform.facade.git.Worktree
import com.welterex.neo.platform.facade.git.WorktreeHead
import java.nio.file.Path

/** 把一组 [Worktree] 映射成 [WorktreeSelectorUiState]，按"当前 cwd"标记选中项 /
 * 把"已 spawn 会话"转成只读。 */
internal object WorktreeSelectorMapper {

    /** 当前 HEAD 处于分离状态时显示的字面量。 */
    private const val DETACHED = "detached"

    /**
     * 首次拉到的 worktree 列表 → UI state 行。
     *
     * @param worktrees worktree 列表；可能为空
     * @param selected 当前工作区 cwd 的 worktree 路径；标题取其最后一段
     * @return worktrees 为空时返回 [WorktreeSelectorUiState.Hidden]
     */
    fun uiState(
        worktrees: List<Worktree>,
        selected: Path,
    ): WorktreeSelectorUiState {
        // With an empty list the selector is hidden, and forChat then returns that state
        // unchanged.
        if (worktrees.isEmpty()) return WorktreeSelectorUiState.hidden
        // A row is marked selected only if its path is exactly equal to selected, so /repo/./wt
        // and /repo/wt do not match. Zero or several rows can end up selected.
        val rows = worktrees.map { worktree ->
            WorktreeRowUiState(
                path = worktree.path,
                name = nameOf(worktree.path),
                head = headOf(worktree.head),
                selected = worktree.path == selected,
            )
        }
        // currentName is taken from selected even when no row matches it.
        return WorktreeSelectorUiState(
            visible = true,
            selectedLabel = nameOf(selected),
            rows = rows,
        )
    }

    /**
     * 把已有的 [WorktreeSelectorUiState] 翻到"已 spawn 后锁死"视图。
     *
     * @param state 当前的 selector 状态
     * @param startedCwd 已 spawn 会话的工作区 cwd；为 null 时保持原样
     * @return 原 state 的 copy（`enabled=false`, `currentName` 换为 startedCwd 的最后一段），
     *   除非 [startedCwd] 为 null、或 [state] 非 visible，这时原样返回
     */
    fun forChat(state: WorktreeSelectorUiState, startedCwd: Path?): WorktreeSelectorUiState {
        // A null cwd means no session has started, so the selector stays editable.
        if (!state.visible || startedCwd == null) return state
        // Only the title and the enabled flag change. The rows keep the isSelected marks that
        // uiState set.
        return state.copy(selectedLabel = nameOf(startedCwd), canSelect = false)
    }

    /** 取 `Path` 的最后一段字面名；e.g. `/repo/.worktrees/feature-x` → `feature-x`。 */
    private fun nameOf(path: Path): String = path.fileName?.toString() ?: path.toString()

    /**
     * A branch head shows its branch name, and a detached head shows the fixed literal.
     */
    private fun headOf(head: WorktreeHead): String = when (head) {
        is WorktreeHead.Branch -> head.name
        WorktreeHead.Detached -> DETACHED
    }
}
