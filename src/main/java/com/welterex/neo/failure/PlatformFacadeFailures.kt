/*
 * Covers worktree failures from the platform facades: a missing repository or an unsupported host
 * is a configuration failure, and a failed git command is a process failure.
 */
package com.welterex.neo.failure

/**
 * Structured failures for the platform facades.
 */
sealed interface PlatformFacadeFailures : Failure.Known {
  /** The git repository for a worktree operation is missing. */
  data class WorktreeRepositoryMissing(override val detail: String) : PlatformFacadeFailures {
    override val category: FailureCategory get() = FailureCategory.CONFIGURATION
  }

  /** Worktrees are not supported in the given host. */
  data class WorktreesUnsupported(val host: String) : PlatformFacadeFailures {
    /**
     * Built from host on each read, so the data class compares and copies by host alone; host
     * "web" yields "Worktrees are not supported in the web host".
     */
    override val detail: String get() = "Worktrees are not supported in the $host host"
    override val category: FailureCategory get() = FailureCategory.CONFIGURATION
  }

  /** A git worktree command failed with the given exit code. */
  data class WorktreeCommandFailed(
    val exitCode: Int,
    override val detail: String,
  ) : PlatformFacadeFailures {
    override val category: FailureCategory get() = FailureCategory.PROCESS
  }
}
