/*
 * Holds the single agent configuration failure, always reported under the CONFIGURATION category.
 */
package com.welterex.neo.failure

/** Agent configuration which violates a domain invariant. */
sealed interface AgentConfigFailures : Failure.Known {
  /** Malformed configuration. */
  data class Invalid(override val detail: String) : AgentConfigFailures {
    override val category: FailureCategory get() = FailureCategory.CONFIGURATION
  }
}
