/*
 * Parsed form of a launcher tool's response metadata: an agent id, a background flag and any text
 * output, held as tool content.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.engine.api.model.ToolContent

data class ClaudeLauncherToolResponse(
    val agentId: String,
    val runsInBackground: Boolean,
    val report: List<ToolContent>?,
) {
    companion object {
        fun fromMeta(meta: Map<String, Any?>?): ClaudeLauncherToolResponse? {
            // Without an agent id, the metadata is not treated as a launcher response at all. An
            // empty text list gives a null report, not an empty one.
            val agentId = ClaudeCodeMeta.agentId(meta) ?: return null
            val runsInBackground = ClaudeCodeMeta.isAsyncLaunch(meta)
            val report = ClaudeCodeMeta.toolResponseText(meta)
                .takeIf { it.isNotEmpty() }
                ?.map { ToolContent.Text(it) }
            return ClaudeLauncherToolResponse(agentId, runsInBackground, report)
        }
    }
}
