package com.welterex.neo.frontend.navigation

import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession

/**
 * One-shot navigation request, interpreted by NavigationEffectAdapter.
 */
sealed interface NavigationEffect {

    /** Reveal the given place. */
    data class RevealPlace(val place: ChatPlace) : NavigationEffect

    /** Open a new chat tab. */
    data object OpenNewChatTab : NavigationEffect

    /** Open a new chat inside the tool window. */
    data object OpenNewChatInToolWindow : NavigationEffect

    /** Show the settings. */
    data object OpenSettings : NavigationEffect

    /** Open the given chat in an editor tab. */
    data class OpenInEditorTab(val chat: ManagedChatSession) : NavigationEffect
}
