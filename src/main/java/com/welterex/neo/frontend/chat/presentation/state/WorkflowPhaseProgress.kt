package com.welterex.neo.frontend.chat.presentation.state

/**
 * Progress of a phase: [done] out of [total].
 */
data class WorkflowPhaseProgress(
    val done: Int,
    val total: Int,
)
