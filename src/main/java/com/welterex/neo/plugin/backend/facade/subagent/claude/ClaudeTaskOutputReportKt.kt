/*
 * Scans TaskOutput tool content, skipping non-text parts. It returns the first text part that
 * parses as a report, or null for null or empty content.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.engine.api.model.ToolContent

/** Extracts the first `<retrieval_status>` self-report from `TaskOutput` tool content. */
internal fun subagentReport(content: List<ToolContent>?): ClaudeTaskOutputReport? =
    content.orEmpty().filterIsInstance<ToolContent.Text>().firstNotNullOfOrNull {
        // parse returns null for non-matching text, so the scan moves on to the next part.
        ClaudeTaskOutputReport.parse(it.text)
    }
