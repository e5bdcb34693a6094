/*
 * Reports progress through one named workflow phase as done out of total.
 */
package com.welterex.neo.plugin.engine.api.model

data class WorkflowPhase(
    val name: String,
    val done: Int,
    val total: Int,
)
