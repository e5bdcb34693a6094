/*
 * Implements ChatPlaceSource by delegating to a ChatPlaceFactory: it turns the visibility flow
 * into a binding, then passes the shared registry along.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.application.port.BackendDisconnectListener
import com.welterex.neo.platform.facade.workspace.Lifetime

import kotlinx.coroutines.flow.StateFlow

class FactoryChatPlaceSource(
    private val factory: ChatPlaceFactory,
    private val registry: ChatPlaceManager,
) : ChatPlaceSource {
    override fun create(
        visible: StateFlow<Boolean>,
        disconnectListener: BackendDisconnectListener,
        lifetime: Lifetime,
    ): ChatPlace {
        // Every place created here gets the same registry instance that this source holds.
        return factory.create(
            factory.binding(visible),
            disconnectListener,
            registry,
            lifetime,
        )
    }
}
