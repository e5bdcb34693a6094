/*
 * Result of creating a worktree: the new path, a user-facing validation message, or raw output
 * from a failed attempt.
 */
package com.welterex.neo.frontend.worktree.application.usecase

import com.welterex.neo.ui.foundation.text.UiText
import java.nio.file.Path

sealed interface CreateWorktreeOutcome {
  data class Created(val path: Path) : CreateWorktreeOutcome

  data class Invalid(val message: UiText) : CreateWorktreeOutcome

  data class Failed(val output: String) : CreateWorktreeOutcome
}
