/*
 * Abstracts creating ChatPlace instances from a visibility state flow, a backend disconnect
 * listener and an owning lifetime.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.application.port.BackendDisconnectListener
import com.welterex.neo.platform.facade.workspace.Lifetime

import kotlinx.coroutines.flow.StateFlow

interface ChatPlaceSource {
    /**
     * 在给定的 [lifetime] 内创建 ChatPlace，并交给同一个 registry。
     */
    fun create(
        visible: StateFlow<Boolean>,
        disconnectListener: BackendDisconnectListener,
        lifetime: Lifetime,
    ): ChatPlace
}
