/*
 * Holds a chat's optional title and its last-update time in milliseconds.
 */
package com.welterex.neo.plugin.engine.core

data class ChatMetadata(
    val title: String?,
    val updatedAtMillis: Long,
)
