/*
 * Hands a chat container's connect request to its first-show connection, inside a coroutine scope
 * receiver.
 */
package com.welterex.neo.frontend

import com.welterex.neo.frontend.chat.ChatContainer
import kotlinx.coroutines.CoroutineScope

/**
 * Requests the chat's first-show connection.
 */
internal suspend fun CoroutineScope.requestChatConnect(chat: ChatContainer) {
    chat.firstShowConnection.requestConnect()
}
