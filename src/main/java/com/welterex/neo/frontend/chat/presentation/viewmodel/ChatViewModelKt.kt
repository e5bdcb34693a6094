package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.effect.WorkspaceEffect
import com.welterex.neo.frontend.chat.presentation.state.BackendBarUiState
import com.welterex.neo.frontend.chat.presentation.state.BackendSetupUiState

internal fun BackendBarUiState.setUpEffect(): WorkspaceEffect? =
    selectedId?.let { id -> id.takeIf { setup == BackendSetupUiState.Required }?.let(WorkspaceEffect::SetUpAgent) }
