/*
 * Models installer output as progress, a known result, or a result with an unknown status, so
 * callers can handle each case exhaustively with when.
 */
package com.welterex.neo.plugin.agent.managed.runtime

/** A parsed line of the managed agent installer's output. */
sealed interface AgentInstallerEvent {
    data class Progress(val phase: InstallerPhase) : AgentInstallerEvent

    /**
     * The phase and message stay null when the line carries no error details.
     */
    data class Result(
        val status: InstallerResultStatus,
        val phase: InstallerPhase?,
        val message: String? = null,
    ) : AgentInstallerEvent

    /**
     * A `result` line whose `status` is not one this build understands. The wire string is kept verbatim so the caller can
     * report it — unlike a non-JSON line, an unknown-status line is a recognizable result line and is not dropped.
     */
    data class UnrecognizedResult(val wire: String) : AgentInstallerEvent
}
