/*
 * Chooses whether a new chat opens in the tool window or in an editor tab.
 */
package com.welterex.neo.frontend.chat.domain.model

/**
 * How a new chat presents in the IDE.
 */
enum class ChatPlacePreference {
    TOOL_WINDOW,
    EDITOR_TAB,
}
