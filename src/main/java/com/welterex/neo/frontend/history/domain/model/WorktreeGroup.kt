/*
 * A History group for one directory, labelled by its folder name and its worktree head label.
 */
package com.welterex.neo.frontend.history.domain.model

import java.nio.file.Path

/** A worktree history group — label is the directory name, detail is the worktree's head label
 * (null when there is none). [canStartChat] is whether [cwd] is the root or a known worktree. */
data class WorktreeGroup(
    override val cwd: Path,
    override val detail: String?,
    override val canStartChat: Boolean,
) : HistoryGroup {
    /**
     * fileName is null for a root path such as "/", so the whole path becomes the label.
     */
    override val name: String = cwd.fileName?.toString() ?: cwd.toString()

    /**
     * A null detail is dropped, so search then matches the name alone.
     */
    override val searchFields: List<String> = listOfNotNull(name, detail)
}
