/*
 * Holds four integer tallies for one workflow run, carried inside WorkflowRunSnapshot.
 */
package com.welterex.neo.plugin.engine.api.model

data class WorkflowRunCounters(
    val agents: Int,
    val failed: Int,
    val cancelled: Int,
    val replayed: Int,
)
