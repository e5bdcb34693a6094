/*
 * Points at a file path and, when line is set, at one line in it.
 */
package com.welterex.neo.plugin.engine.api.model

data class ToolCallLocation(
    val path: String,
    val line: Int? = null,
)
