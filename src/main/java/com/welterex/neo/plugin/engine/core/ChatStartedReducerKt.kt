/*
 * Shares one started-chat test between the journal scan in isDraft and ChatStartedReducer's fold,
 * so the two always agree.
 */
@file:JvmName("ChatStartedReducerKt")

package com.welterex.neo.plugin.engine.core

/**
 * Whether this chat is a draft - nothing happened yet.
 *
 * The reducer-backed equivalent is [ChatStartedReducer].
 */
suspend fun ChatSession.isDraft(): Boolean = journal.read().none { it.startsChat() }

internal fun StoredEngineEvent.startsChat(): Boolean =
    isUserMessage() || event == EngineEvent.SessionLoadStarted
