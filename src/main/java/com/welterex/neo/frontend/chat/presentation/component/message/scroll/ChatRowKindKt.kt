/*
 * Maps each ChatRowUiState variant to its ChatRowKind one for one. Since the when is used as an
 * expression, it must be exhaustive, so a new variant needs a branch here.
 */
@file:JvmName("ChatRowKindKt")

package com.welterex.neo.frontend.chat.presentation.component.message.scroll

import com.welterex.neo.frontend.chat.presentation.state.ChatRowUiState

val ChatRowUiState.kind: ChatRowKind
  get() = when (this) {
    is ChatRowUiState.UserMessage -> ChatRowKind.UserMessage
    is ChatRowUiState.AssistantMessage -> ChatRowKind.AssistantMessage
    is ChatRowUiState.ToolGroup -> ChatRowKind.ToolGroup
    is ChatRowUiState.SubagentRun -> ChatRowKind.SubagentRun
    is ChatRowUiState.WorkflowRun -> ChatRowKind.WorkflowRun
    is ChatRowUiState.ToolImages -> ChatRowKind.ToolImages
  }
