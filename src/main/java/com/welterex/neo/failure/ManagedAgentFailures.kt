/*
 * Defines the failures for managed agent install, update and busy checks as a sealed set of data
 * classes under Failure.Known, each with a detail message and a category. Because the hierarchy is
 * sealed, a when over ManagedAgentFailures can cover every case without an else branch.
 */
package com.welterex.neo.failure

/**
 * Structured failures for managed agent install and update flows and the agent-busy guard.
 * Failures default to the process category.
 */
sealed interface ManagedAgentFailures : Failure.Known {
  /**
   * Default category. InstallFailed and UnrecognizedInstallerEvent do not override it, so they
   * report PROCESS.
   */
  override val category: FailureCategory get() = FailureCategory.PROCESS

  /** Install or update was cancelled. */
  data class Cancelled(override val detail: String) : ManagedAgentFailures {
    override val category: FailureCategory get() = FailureCategory.CANCELLED
  }

  /** The managed agent is busy. */
  data class Busy(override val detail: String) : ManagedAgentFailures {
    /**
     * Repeats the interface default, so Busy stays PROCESS even if that default changes.
     */
    override val category: FailureCategory get() = FailureCategory.PROCESS
  }

  /** The agent installer failed in a known phase. */
  data class InstallFailed(
    val phase: AgentInstallPhase,
    override val detail: String,
  ) : ManagedAgentFailures

  /** The agent installer reported an unrecognised event. */
  data class UnrecognizedInstallerEvent(override val detail: String) : ManagedAgentFailures

  /** The update check could not be performed. */
  data class UpdateCheckUnavailable(override val detail: String) : ManagedAgentFailures {
    override val category: FailureCategory get() = FailureCategory.PROVIDER_UNAVAILABLE
  }

  /** The agent installation is invalid. */
  data class InvalidInstallation(override val detail: String) : ManagedAgentFailures {
    override val category: FailureCategory get() = FailureCategory.CONFIGURATION
  }
}
