/*
 * Holds the whole composer state as one immutable snapshot, from the draft and flags to the
 * completion popup and the selectors. Every field has a default, so PromptUiState() is the
 * starting state: no draft, Idle phase, not busy, ASK mode, Loading selectors, no completion.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.core.ContextUsageState

/**
 * phase and isBusy are separate fields, and nothing here keeps them in step; an update must set
 * each one itself.
 */
data class PromptUiState(
    /** Draft value for composer subscribers. */
    val draft: Prompt? = null,
    val generation: EditorGeneration = EditorGeneration.INITIAL,
    /** Whether the draft can be sent. */
    val canSend: Boolean = false,
    val phase: PromptPhase = PromptPhase.Idle,
    /** Busy flag for spinners/status. */
    val isBusy: Boolean = false,
    val isCancelling: Boolean = false,
    /** Active above-input completion (slash commands or `@` mention rows). */
    val completion: PromptCompletionUiState? = null,
    val contextUsage: ContextUsageState = ContextUsageState.Unknown,
    /**
     * Conversation-scoped permission posture. Defaults to [PermissionMode.ASK].
     */
    val permissionMode: PermissionMode = PermissionMode.ASK,
    val modelSelector: ModelSelectorUiState = ModelSelectorUiState.Loading,
    /**
     * Reasoning-effort selector; starts as [ThinkingSelectorUiState.Loading].
     */
    val thinkingSelector: ThinkingSelectorUiState = ThinkingSelectorUiState.Loading,
    /**
     * Session-mode selector, or null when none is available.
     */
    val modeSelector: ModeSelectorUiState? = null,
)
