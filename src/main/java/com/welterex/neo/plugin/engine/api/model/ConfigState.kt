package com.welterex.neo.plugin.engine.api.model

// --- Session Config Options ---

/**
 * A data class representing the current state and available options for a configuration key.
 *
 * @property key The configuration key.
 * @property current The currently active [ConfigValue] for this key, or null if not set.
 * @property available A list of [ConfigValue] instances available for this configuration key. Defaults to an empty list.
 */
data class ConfigState(
    val key: String,
    val current: ConfigValue? = null,
    val available: List<ConfigValue> = emptyList()
)
