/*
 * Flat record of one backend's identity, chat, connection, runtime and model state, with each
 * state kept as a string.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

internal data class BackendInfoDto(
    val schemaVersion: Int = BACKEND_INFO_SCHEMA_VERSION,
    val id: String,
    val displayName: String,
    val instanceState: String,
    val remoteSessionId: String?,
    val chatId: String,
    val runtimeState: String,
    val permissionMode: String,
    val currentModelId: String?,
)
