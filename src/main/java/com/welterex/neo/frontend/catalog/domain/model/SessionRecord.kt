package com.welterex.neo.frontend.catalog.domain.model

import java.nio.file.Path

/**
 * Everything the overlay knows about one session. [title] is the agent's
 * label; [alias] is the user's custom name; [hidden] marks a session the
 * user has hidden.
 */
data class SessionRecord(
    val cwd: Path?,
    val title: String?,
    val alias: String?,
    val updatedAtMillis: Long,
    val hidden: Boolean = false,
)
