package com.welterex.neo.platform.facade.workspace

/** The current values to render. */
data class SettingsValues(
    val texts: Map<String, String> = emptyMap(),
    val tables: Map<String, List<Map<String, String>>> = emptyMap(),
)
