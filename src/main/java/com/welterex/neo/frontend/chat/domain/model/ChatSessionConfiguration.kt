package com.welterex.neo.frontend.chat.domain.model

import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import com.welterex.neo.plugin.engine.core.ChatId

import java.nio.file.Path

/**
 * The configuration for a resolved chat session: the [chatId], the backend
 * it runs on, the working directory [cwd] and the backend's session id.
 */
data class ChatSessionConfiguration(
    val chatId: ChatId,
    val backendId: String,
    val cwd: Path,
    val backendSessionId: BackendSessionId,
)
