package com.welterex.neo.frontend.chat.domain.model

import com.welterex.neo.plugin.engine.api.host.PermissionHost

import kotlinx.coroutines.flow.StateFlow

/**
 * The chat-scoped permission queue: the requests the agent surfaces before a
 * tool call, awaiting the user, and the permission mode in effect.
 */
interface ChatPermissions : PermissionHost {
    /** Pending permission requests awaiting the user, keyed by tool-call id. */
    val pending: StateFlow<Map<String, PendingPermission>>

    /** The current permission mode (see [PermissionMode]). */
    val mode: StateFlow<PermissionMode?>

    /** Changes the permission mode. */
    fun selectMode(mode: PermissionMode)

    /** Answers the request for [toolCallId] with the option [optionId]. */
    fun answer(
        toolCallId: String,
        optionId: String,
    )
}
