/*
 * Closes drafts outside each shown chat-id set the flow emits, and runs until cancelled because a
 * StateFlow never completes.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.plugin.engine.core.ChatId

import kotlinx.coroutines.flow.StateFlow

internal suspend fun ChatSessionService.collectUnusedDrafts(shown: StateFlow<Set<ChatId>>) {
    shown.collect { closeDraftsOutside(it) }
}
