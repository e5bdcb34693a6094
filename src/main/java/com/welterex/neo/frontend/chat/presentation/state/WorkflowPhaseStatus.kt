package com.welterex.neo.frontend.chat.presentation.state

/**
 * Lifecycle status of an orchestrated workflow phase.
 */
enum class WorkflowPhaseStatus { RUNNING, FINISHED, FAILED, STOPPED }
