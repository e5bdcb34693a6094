/*
 * Immutable value pairing a chat id and backend id, with an optional cwd Path defaulting to null.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import java.nio.file.Path

internal data class ActiveChatInput(
    val chatId: String,
    val backendId: String,
    val cwd: Path? = null,
)
