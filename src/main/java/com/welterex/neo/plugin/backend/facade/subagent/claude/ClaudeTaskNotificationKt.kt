/*
 * Classifies Claude status strings after trimming and lowercasing them, so " Completed " counts as
 * "completed". claudeTerminalState turns any unlisted status into FAILED, including running words
 * like "queued". Callers therefore screen with isClaudeRunning before mapping.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.engine.api.model.SubagentRunState

/**
 * Maps a Claude background-subagent status onto the terminal [SubagentRunState]:
 * `completed` ⇒ [SubagentRunState.COMPLETED], `disconnected` ⇒ [SubagentRunState.DISCONNECTED],
 * `stopped`/`killed`/`canceled`/`cancelled` ⇒ [SubagentRunState.CANCELLED], and every other
 * value ⇒ [SubagentRunState.FAILED].
 */
internal fun claudeTerminalState(status: String): SubagentRunState = when (status.trim().lowercase()) {
    "stopped",
    "killed",
    "canceled",
    "cancelled",
        -> SubagentRunState.CANCELLED
    "completed" -> SubagentRunState.COMPLETED
    "disconnected" -> SubagentRunState.DISCONNECTED
    else -> SubagentRunState.FAILED
}

// Statuses describing an active async task rather than a terminal run.
private val CLAUDE_RUNNING_STATES = setOf("running", "in_progress", "pending", "queued", "started")

/**
 * For example, " Running " becomes "running" and returns true, while an empty string or
 * "completed" returns false.
 */
internal fun isClaudeRunning(status: String): Boolean =
    status.trim().lowercase() in CLAUDE_RUNNING_STATES
