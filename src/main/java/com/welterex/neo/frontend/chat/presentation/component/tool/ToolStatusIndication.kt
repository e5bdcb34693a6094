/*
 * Lists the five states a tool's status dot or card can show.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

internal enum class ToolStatusIndication {
    RUNNING,
    AWAITING_INPUT,
    FAILED,
    CANCELLED,
    FINISHED,
}
