package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.plugin.engine.api.model.SubagentRunState

/**
 * A workflow orchestration run: its lifecycle, start/finish times and an optional
 * [stop] action.
 */
data class WorkflowRunUiState(
    val runId: String,
    val title: String,
    val status: SubagentRunState,
    val startedAtMillis: Long?,
    val finishedAtMillis: Long?,
    val stop: ChatAction? = null,
)
