/*
 * Runs a per-tab loop that turns each request from a chat place into editor tab and repository
 * actions, suspending until the requests flow ends or is cancelled.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.chat.ChatPlaceRequest
import com.welterex.neo.platform.facade.workspace.EditorTabId

/**
 * Handles the requests a tab's place raises.
 *
 * [ChatPlaceRequest.Reveal] focuses the tab; [ChatPlaceRequest.Close] closes
 * it, clears its stored state and forgets it.
 */
internal suspend fun ChatTabManager.watchRequests(
    place: ChatPlace,
    id: EditorTabId,
) {
    place.requests.collect { request ->
        when (request) {
            ChatPlaceRequest.Reveal -> {
                tabs.focus(id)
            }

            // Unlike a close reported through TabClosedCollector, this path closes the editor tab
            // itself and clears the repository's stored state.
            ChatPlaceRequest.Close -> {
                logger.info { "Chat place of tab $id requested close" }
                tabs.close(id)
                repository.clear(id)
                forget(id)
            }
        }
    }
}
