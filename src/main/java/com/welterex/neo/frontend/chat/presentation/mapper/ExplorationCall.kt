package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.presentation.state.ExplorationKind
import com.welterex.neo.frontend.chat.presentation.state.ToolCallUiState

/** One exploration tool call with its kind. */
internal class ExplorationCall(val kind: ExplorationKind, val tool: ToolCallUiState)
