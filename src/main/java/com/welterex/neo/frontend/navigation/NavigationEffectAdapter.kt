/*
 * Turns a stream of navigation requests into UI actions. start launches a coroutine in the
 * caller's scope that collects the flow. Each effect is dispatched in order to the place manager,
 * the tab manager or the settings callback. The collector stops when the scope is cancelled or the
 * flow completes.
 */
package com.welterex.neo.frontend.navigation

import com.welterex.neo.frontend.chat.ChatPlaceManager
import com.welterex.neo.frontend.chat.presentation.tab.ChatTabManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Collects [NavigationEffect]s and maps each one to the matching call on the
 * place manager, the tab manager or the settings callback.
 */
class NavigationEffectAdapter(
    private val effects: Flow<NavigationEffect>,
    private val places: ChatPlaceManager,
    private val tabs: ChatTabManager,
    private val showSettings: () -> Unit,
) {
    /**
     * Each call launches its own collector, so calling it once avoids acting on every effect
     * twice.
     */
    fun start(scope: CoroutineScope) {
        scope.launch {
            // The when covers the sealed interface exhaustively, so adding an effect type fails
            // compilation here until it is handled.
            effects.collect { effect ->
                when (effect) {
                    is NavigationEffect.RevealPlace -> places.reveal(effect.place)
                    NavigationEffect.OpenNewChatTab -> tabs.openNewChatTab()
                    NavigationEffect.OpenNewChatInToolWindow -> places.openNewChatInToolWindow()
                    NavigationEffect.OpenSettings -> showSettings()
                    is NavigationEffect.OpenInEditorTab -> tabs.openInTab(effect.chat)
                }
            }
        }
    }
}
