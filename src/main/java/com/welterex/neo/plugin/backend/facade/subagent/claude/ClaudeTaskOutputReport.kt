/*
 * Parses a TaskOutput retrieval-status text into a report for a local-agent run. It yields a
 * result only once that run has left the running states. runState and report are fixed when the
 * report is built.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.backend.facade.subagent.util.firstTagText
import com.welterex.neo.plugin.engine.api.model.SubagentRunState

/**
 * A Claude `TaskOutput` `<retrieval_status>` report for a local-agent run whose status is
 * not a running one.
 */
data class ClaudeTaskOutputReport(
    /** Addressed run id and the retrieval's `<task_id>`. */
    val taskId: String,
    /** Raw `<status>` text. */
    val status: String,
    /** Subagent report text, or `null` when the `<output>` tag is absent. */
    val output: String?,
) {
    /**
     * Because parse rejects running statuses, this mapping sees finished ones, for example
     * "killed" becomes CANCELLED.
     */
    val runState: SubagentRunState = claudeTerminalState(status)
    /** The [output] text, or the raw [status] when no output was given. */
    val report: String = output ?: status

    /**
     * Each guard in parse returns null, and they run in order: root marker, task type, task id,
     * status, running check.
     */
    internal companion object {
        private const val ROOT_MARKER = "<retrieval_status"
        private const val TAG_TASK_ID = "task_id"
        private const val TAG_TASK_TYPE = "task_type"
        private const val TAG_STATUS = "status"
        private const val TAG_OUTPUT = "output"
        private const val TASK_TYPE_SUBAGENT = "local_agent"

        fun parse(text: String): ClaudeTaskOutputReport? {
            if (ROOT_MARKER !in text) return null
            // The task-type comparison is exact and untrimmed, and a missing tag gives null, which
            // never equals the constant.
            if (text.firstTagText(TAG_TASK_TYPE) != TASK_TYPE_SUBAGENT) return null
            val taskId = text.firstTagText(TAG_TASK_ID) ?: return null
            val status = text.firstTagText(TAG_STATUS) ?: return null
            // A status such as "pending" is rejected here, since claudeTerminalState would
            // otherwise report it as FAILED.
            if (isClaudeRunning(status)) return null
            // Output is optional, and report falls back to the status text when it is absent.
            return ClaudeTaskOutputReport(taskId, status, text.firstTagText(TAG_OUTPUT))
        }
    }
}
