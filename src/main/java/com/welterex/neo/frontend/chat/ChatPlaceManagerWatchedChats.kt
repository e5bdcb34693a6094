package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.plugin.engine.core.ChatId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

/**
 * Flow combinator for multiple ChatRuntimeBinding.
 */
suspend fun FlowCollector<Set<ChatId>>.watchedChats(bindings: List<ChatRuntimeBinding>) =
    emitAll(combine(bindings.map { it.watchedChat }) { chats -> chats.filterNotNull().toSet() })
