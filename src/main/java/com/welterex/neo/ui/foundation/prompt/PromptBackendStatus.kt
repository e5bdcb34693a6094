/*
 * Lists every state a prompt backend can be in as a closed set. Each state fixes one Severity, so
 * any state gives its display tone directly.
 */
package com.welterex.neo.ui.foundation.prompt

import com.welterex.neo.ui.foundation.Severity

sealed interface PromptBackendStatus {
  val severity: Severity

  data object InUse :
    PromptBackendStatus {
    override val severity = Severity.Success
  }

  data object Connected :
    PromptBackendStatus {
    override val severity = Severity.Info
  }

  data object Ready :
    PromptBackendStatus {
    override val severity = Severity.Info
  }

  data object NotInstalled :
    PromptBackendStatus {
    override val severity = Severity.Neutral
  }

  data object Connecting :
    PromptBackendStatus {
    override val severity = Severity.Warning
  }

  /**
   * This is the only state that carries data, and reason is nullable, so a failure can exist
   * without a message.
   */
  data class Failed(
    val reason: String?,
  ) : PromptBackendStatus {
    override val severity = Severity.Error
  }

  data object Disconnected :
    PromptBackendStatus {
    override val severity = Severity.Neutral
  }
}
