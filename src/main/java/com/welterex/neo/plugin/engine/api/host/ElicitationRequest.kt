/*
 * Holds a prompt message and the fields to collect, optionally linked to a tool call.
 */
package com.welterex.neo.plugin.engine.api.host

import com.welterex.neo.plugin.engine.api.model.ToolCallId

data class ElicitationRequest(
    val message: String,
    val fields: List<ElicitationField>,
    val toolCallId: ToolCallId? = null
)
