/*
 * Parses a persisted chat-tab id back into a HistoryEntryKey, returning null whenever the id
 * cannot yield two non-blank components.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.plugin.engine.api.model.BackendSessionId

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * The text encoding of a chat tab's identity: the URL-encoded backendId and sessionId joined by
 * [SEPARATOR].
 */
object ChatTabKey {
    /** Separates the encoded backendId and sessionId. */
    private const val SEPARATOR = "~"

    /**
     * The tab key a persisted id was saved under; `null` for a blank or malformed id.
     */
    fun keyOf(id: String): HistoryEntryKey? {
        val parts = id.split(SEPARATOR)
        // Exactly two parts are required: "b~s" passes, while "bs" or "b~s~x" returns null.
        if (parts.size != 2) return null
        val backendId = decode(parts[0])
        val sessionId = decode(parts[1])
        // A bad escape decodes to "" and "+" decodes to a space, so "%zz~s" and "+~s" both return
        // null here.
        if (backendId.isBlank() || sessionId.isBlank()) return null
        return HistoryEntryKey(backendId, BackendSessionId(sessionId))
    }

    /** Decodes one URL-encoded component; `""` if it holds a bad escape. */
    private fun decode(raw: String): String =
        runCatching { URLDecoder.decode(raw, StandardCharsets.UTF_8) }.getOrDefault("")
}
