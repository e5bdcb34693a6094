/*
 * Holds a tool call's file diff; oldText may be null, but newText never is.
 */
package com.welterex.neo.frontend.chat.application.service

/**
 * Diff content of a tool call.
 */
data class DiffContentDto(
    val path: String,
    val oldText: String?,
    val newText: String,
) : ToolContentDto {
    override val type: String = "diff"
}
