package com.welterex.neo.plugin.engine.api.model

/**
 * A data class representing a specific value for a configuration key.
 *
 * @property id A unique identifier for this configuration value.
 * @property label A human-readable label for this configuration value, suitable for display in a UI.
 * @property description An optional detailed description of what this configuration value means or does. Defaults to null.
 */
data class ConfigValue(
    val id: String,
    val label: String,
    val description: String? = null
)
