package com.welterex.neo.plugin.engine.api.model

/** A model offered by the backend. */
public data class BackendModel(
    val id: ModelId,
    val name: String,
    val description: String? = null,
)
