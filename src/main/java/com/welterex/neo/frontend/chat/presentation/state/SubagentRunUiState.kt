/*
 * Holds the immutable display state of one subagent run: its status, title pieces, the nested chat
 * rows it produced, and a shorter preview list for the collapsed view.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.frontend.chat.domain.model.TitleSegment
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

const val SUBAGENT_PREVIEW_ROWS = 3

/**
 * Start and finish times are null until known, and previewRows starts empty unless a caller
 * supplies rows.
 */
data class SubagentRunUiState(
    val runId: String,
    val status: SubagentRunState,
    val titleSegments: ImmutableList<TitleSegment>,
    /** 嵌套记录：子代理的行 */
    val nestedLog: ImmutableList<ChatRowUiState>,
    /** 折叠态预览行 */
    val previewRows: ImmutableList<SubagentPreviewRow> = persistentListOf(),
    val startedAtMillis: Long?,
    val finishedAtMillis: Long?,
    val runsInBackground: Boolean = false,
    val isSession: Boolean = false,
    /** 会话是否在等待权限 */
    val hasPendingPermission: Boolean = false,
    val isCancellable: Boolean = false,
)
