/*
 * Never returns on its own, because collecting a StateFlow suspends until the coroutine is
 * cancelled.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.chat.ChatPlace
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter

/** Activates the place whenever its tab becomes the selected editor tab. */
internal suspend fun ChatTabManager.watchSelected(
    selected: StateFlow<Boolean>,
    place: ChatPlace,
) {
    selected
        .filter { it }
        .collect {
            registry.activated(place)
        }
}
