/*
 * A single-method supplier of where a new chat should open, with a shared provider that always
 * answers the tool window.
 */
package com.welterex.neo.frontend.chat.application.port

import com.welterex.neo.frontend.chat.domain.model.ChatPlacePreference

/** Supplies the preferred place for a new chat. */
fun interface ChatPlaceProvider {
    fun preferredPlace(): ChatPlacePreference

    companion object {
        val TOOL_WINDOW_ONLY: ChatPlaceProvider = ChatPlaceProvider { ChatPlacePreference.TOOL_WINDOW }
    }
}
