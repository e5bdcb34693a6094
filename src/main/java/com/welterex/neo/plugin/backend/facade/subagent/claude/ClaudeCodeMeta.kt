/*
 * Reads Claude values from an event's metadata, where a claudeCode map nests a toolResponse map.
 * Every step uses a safe cast, so a missing or mistyped value gives null or an empty list rather
 * than an exception.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.backend.facade.subagent.util.boolean
import com.welterex.neo.plugin.backend.facade.subagent.util.string

object ClaudeCodeMeta {
    private const val META_CLAUDE_CODE = "claudeCode"
    private const val META_TOOL_RESPONSE = "toolResponse"
    private const val META_IS_ASYNC = "isAsync"
    private const val META_STATUS = "status"
    private const val STATUS_ASYNC_LAUNCHED = "async_launched"
    private const val META_AGENT_ID = "agentId"
    private const val META_CONTENT = "content"
    private const val META_TYPE = "type"
    private const val META_TEXT = "text"
    private const val CONTENT_TYPE_TEXT = "text"

    fun root(meta: Map<String, Any?>?): Map<*, *>? = meta?.get(META_CLAUDE_CODE) as? Map<*, *>

    fun toolResponse(meta: Map<String, Any?>?): Map<*, *>? = root(meta)?.get(META_TOOL_RESPONSE) as? Map<*, *>
    /**
     * Either signal marks an async launch: a set isAsync flag, or a status equal to
     * async_launched.
     */
    fun isAsyncLaunch(meta: Map<String, Any?>?): Boolean {
        val response = toolResponse(meta)
        return response.boolean(META_IS_ASYNC) || response.string(META_STATUS) == STATUS_ASYNC_LAUNCHED
    }

    fun agentId(meta: Map<String, Any?>?): String? = toolResponse(meta).string(META_AGENT_ID)

    fun toolResponseText(meta: Map<String, Any?>?): List<String> {
        // Only content entries that are maps of type text and carry a text string are kept;
        // everything else is dropped.
        val content = toolResponse(meta)?.get(META_CONTENT) as? List<*> ?: emptyList<Any>()
        return content
            .filterIsInstance<Map<*, *>>()
            .filter { it.string(META_TYPE) == CONTENT_TYPE_TEXT }
            .mapNotNull { it.string(META_TEXT) }
    }
}
