package com.welterex.neo.plugin.engine.api.host

/** Optional open-text answer offered alongside a field's options. */
data class ElicitationCustomAnswer(
    val id: String,
    val title: String?,
    val description: String?,
)
