/*
 * These flags read the chat projection's current snapshot; a runtime holds a conversation once
 * started or while its state is Loading.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.plugin.engine.core.RuntimeState

private val ChatRuntime.isStarted: Boolean
    get() = chat.projection.value.chat.isStarted

/**
 * Whether this runtime holds an open or opening conversation.
 */
private val ChatRuntime.holdsConversation: Boolean
    get() = isStarted || chat.projection.value.chat.runtime == RuntimeState.Loading
