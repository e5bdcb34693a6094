/*
 * Holds a thinking level's typed id, name and optional description.
 */
package com.welterex.neo.plugin.engine.api.model

data class ThinkingLevel(
    val id: ThinkingLevelId,
    val name: String,
    val description: String? = null,
)
