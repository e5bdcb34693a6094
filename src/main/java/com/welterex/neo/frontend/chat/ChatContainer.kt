package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.application.port.BackendDisconnectListener
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.chat.application.service.FirstShowConnectionController
import com.welterex.neo.frontend.chat.application.usecase.AttachmentUseCases
import com.welterex.neo.frontend.chat.application.usecase.ReopenChatUseCase
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.frontend.chat.repository.MentionStore
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import com.welterex.neo.platform.facade.highlighting.CodeHighlightPort
import kotlinx.coroutines.flow.StateFlow

/** 聊天的根组合，持有附件、引用、高亮、场景与会话等依赖。 */
class ChatContainer internal constructor(
    val toolWindow: ChatPlace,
    val attachments: AttachmentUseCases,
    val mentions: MentionStore,
    val highlighting: CodeHighlightPort,
    internal val places: ChatPlaceFactory,
    val registry: ChatPlaceManager,
    val sessionService: ChatSessionService,
    internal val connectedBackendIds: StateFlow<Set<String>>,
    internal val controlTelemetry: ControlTelemetry,
    internal val disconnectListener: BackendDisconnectListener,
    internal val firstShowConnection: FirstShowConnectionController,
) {
    /** 基于会话服务与场景管理器重新打开聊天。 */
    val reopenChat: ReopenChatUseCase = ReopenChatUseCase(sessionService, registry)

    // 取自聊天场景的运行时绑定。
    internal val runtimeBinding: ChatRuntimeBinding
        get() = toolWindow.runtimeBinding
}
