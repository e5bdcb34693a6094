package com.welterex.neo.plugin.engine.api.model

/**
 * A minimal slash-command descriptor surfaced to the host:
 * name, description, and an optional argument hint.
 */
data class SlashCommand(
    val name: String,
    val description: String? = null,
    val argumentHint: String? = null
)
