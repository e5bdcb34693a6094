/*
 * Top-level string values naming the chat and history tool windows.
 */
package com.welterex.neo.frontend.navigation

val CHAT_TOOL_WINDOW_ID = "Explyt AI Agent"

val HISTORY_TOOL_WINDOW_ID = "Explyt AI Agent History"
