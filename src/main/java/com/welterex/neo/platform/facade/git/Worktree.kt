package com.welterex.neo.platform.facade.git

import java.nio.file.Path

/** One worktree registered in the repository. [head] records whether the
 *  checkout is attached to a branch or detached. */
data class Worktree(val path: Path, val head: WorktreeHead)
