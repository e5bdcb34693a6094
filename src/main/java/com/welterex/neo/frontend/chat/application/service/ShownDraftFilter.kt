/*
 * Predicate that accepts a chat id only when it is in the shown set.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.plugin.engine.core.ChatId

internal class ShownDraftFilter(private val shown: Set<ChatId>) : (ChatId) -> Boolean {
    override fun invoke(id: ChatId): Boolean = id in shown
}
