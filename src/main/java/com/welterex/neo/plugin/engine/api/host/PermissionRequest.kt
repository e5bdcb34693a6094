package com.welterex.neo.plugin.engine.api.host

import com.welterex.neo.plugin.engine.api.model.ToolCallId
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.api.model.ToolKind

/**
 * A permission request tied to a tool call.
 */
public data class PermissionRequest(
    val toolCallId: ToolCallId,
    val title: String,
    val options: List<PermissionOption>,
    val kind: ToolKind = ToolKind.OTHER,
    val rawInput: String? = null,
    val content: List<ToolContent> = emptyList(),
)
