/*
 * Exposes the chat view model and runtime binding, an overlay registry, and a buffered stream of
 * place requests. Requests queue in an unlimited channel until collected. With receiveAsFlow, each
 * request reaches only one collector.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.frontend.chat.presentation.viewmodel.ChatViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/** 聊天 UI 场景的外观，持有视图模型、覆盖层注册与场景请求。 */
class ChatPlace internal constructor(
    val viewModel: ChatViewModel,
    internal val runtimeBinding: ChatRuntimeBinding,
) {
    private val requestChannel = Channel<ChatPlaceRequest>(Channel.UNLIMITED)
    val overlays = ChatOverlayRegistry()

    /** 场景命令请求。 */
    val requests: Flow<ChatPlaceRequest> = requestChannel.receiveAsFlow()

    internal fun request(request: ChatPlaceRequest) {
        // With unlimited capacity this send does not suspend, and its result is ignored.
        requestChannel.trySend(request)
    }
}
