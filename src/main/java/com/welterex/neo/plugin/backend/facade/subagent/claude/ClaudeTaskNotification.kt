/*
 * Turns a Claude task-notification text into a record that says which async-task chat elements it
 * closes and how they ended. The companion's parse runs first. It checks for the root opener, then
 * reads the tool-use id, every task id, the status, the summary and the optional result.
 * Construction then fixes terminalState once through claudeTerminalState. After that, matches and
 * matchesAny test chat elements against the parsed ids.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.backend.facade.subagent.util.allTagText
import com.welterex.neo.plugin.backend.facade.subagent.util.firstTagText
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.core.ChatElement
import kotlinx.collections.immutable.PersistentList

/**
 * A `<task-notification>` Claude emits for a background subagent. Carries the run identity
 * (`tool-use-id` and the `task-id`s the notification is addressed to) and the lifecycle verdict.
 *
 * [result] is nullable because the `<result>` tag may be missing.
 */
data class ClaudeTaskNotification(
    /** The spawning tool call id (`<tool-use-id>`), matched against `AsyncTask.toolCallId`. */
    val runId: String?,
    /** Addressable async-run ids (`<task-id>`) mentioned by the message. */
    val taskIds: List<String>,
    /** Raw `<status>` text, preserved for display (e.g. `"completed"`, `"failed"`). */
    val status: String,
    /** Short `<summary>` text. */
    val summary: String,
    /** The `<result>` text, or `null` when absent. */
    val result: String?,
) {
    /** The terminal [SubagentRunState] this notification maps onto. */
    val terminalState: SubagentRunState =
        claudeTerminalState(status)

    /** True when [element] is an async task addressed by one of [taskIds] or by [runId]. */
    fun matches(element: ChatElement): Boolean =
        element is ChatElement.AsyncTask && (element.taskId in taskIds || element.toolCallId == runId)

    /** True when any element in the list is closed by this notification. */
    fun matchesAny(elements: PersistentList<ChatElement>): Boolean = elements.any(::matches)

    /**
     * Only parse is exposed here, so a notification built from text always has a status, a summary
     * and at least one id.
     */
    internal companion object {
        /** Root opener. */
        private const val ROOT_OPENER = "<task-notification"

        // Tag names.
        private const val TAG_TOOL_USE_ID = "tool-use-id"

        // Task ids may repeat in one message, so allTagText collects them all; the other tags are
        // read only at their first occurrence.
        private const val TAG_TASK_ID = "task-id"
        private const val TAG_STATUS = "status"
        private const val TAG_SUMMARY = "summary"
        private const val TAG_RESULT = "result"

        /**
         * Parses [text], or returns `null` when it carries no `<task-notification>` root or lacks
         * the run hint or the required `<status>`/`<summary>`.
         */
        fun parse(text: String): ClaudeTaskNotification? {
            // This is a plain substring test, so the opener may sit anywhere in the text, and the
            // tags themselves are only searched once it passes.
            if (ROOT_OPENER !in text) return null
            val runId = text.firstTagText(TAG_TOOL_USE_ID)
            val taskIds = text.allTagText(TAG_TASK_ID)
            // Status and summary are checked before the id rule, so text missing either one
            // returns null even when ids are present.
            val status = text.firstTagText(TAG_STATUS) ?: return null
            val summary = text.firstTagText(TAG_SUMMARY) ?: return null
            // Text holding only a status and a summary yields null, because nothing would tie it
            // to a run.
            if (runId == null && taskIds.isEmpty()) return null
            // The result tag is optional, so it is read last and may be null without rejecting the
            // notification.
            return ClaudeTaskNotification(
                runId = runId,
                taskIds = taskIds,
                status = status,
                summary = summary,
                result = text.firstTagText(TAG_RESULT),
            )
        }
    }
}
