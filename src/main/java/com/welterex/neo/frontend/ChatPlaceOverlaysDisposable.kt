/*
 * Undoes the attachment of a chat place's overlays to a navigation controller when a Compose
 * disposable effect ends.
 */
package com.welterex.neo.frontend

import androidx.compose.runtime.DisposableEffectResult
import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.ui.foundation.navigation.NavigationController

/**
 * A [DisposableEffect] result that detaches a [ChatPlace]'s overlay controller on leaving composition.
 */
internal class ChatPlaceOverlaysDisposable(
    private val place: ChatPlace,
    private val navigation: NavigationController<PanelRoute>
) : DisposableEffectResult {

    override fun dispose() {
        // Compose calls this when the effect leaves composition or its keys change, and the
        // overlays are detached from the controller captured at construction.
        place.overlays.detach(navigation)
    }
}
