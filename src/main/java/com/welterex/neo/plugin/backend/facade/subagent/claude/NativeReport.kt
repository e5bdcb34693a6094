/*
 * Pairs the launch tool call id with a parsed TaskOutput report as a NativeSession. Folding events
 * then attaches the subagent's report card to that call.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

/** Native session folding the launch tool call with the subagent's report through [foldReportCard]. */
internal data class NativeReport(
    val toolCallId: String,
    val report: ClaudeTaskOutputReport,
) : ClaudeRunFlow.NativeSession {
    /**
     * The report is passed along as parsed, and the list foldReportCard returns is returned
     * directly.
     */
    override fun fold(
        elements: PersistentList<ChatElement>,
        event: StoredEngineEvent,
    ): PersistentList<ChatElement> = foldReportCard(elements, event, toolCallId, report)
}
