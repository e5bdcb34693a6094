/*
 * Models each entry of the background panel as one of three immutable variants, which all expose
 * an id, title, run status and optional elapsed time so the panel can handle them alike before
 * branching on the kind. Workflow adds its input message, phases, pinned output and an optional
 * stop action. Subagent adds a nested transcript built from the same row states as the main chat,
 * plus permission and cancel flags. Task adds a BackgroundTaskType and an optional card target.
 * Because the interface is sealed, a `when` over it is exhaustive, so a new variant must be
 * handled everywhere it is matched.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.plugin.engine.api.model.SubagentRunState

import kotlinx.collections.immutable.ImmutableList

/**
 * One resource in the background panel, discriminated by what it renders.
 *
 *  - [Workflow] / [Subagent] — a workflow run or a spawned sub-agent.
 *  - [Task] — a background work item (shell / workflow / monitor / task).
 *
 * Pure presentation state.
 */
public sealed interface BackgroundItemUiState {
    /**
     * Shared by every variant, so callers can identify an item without first checking its kind.
     */
    public val id: String

    public val title: String

    /**
     * Task and Workflow items also report their state with the sub-agent run state type.
     */
    public val status: SubagentRunState

    /**
     * Nullable in every variant, so renderers must handle a missing elapsed value.
     */
    public val elapsed: ElapsedUiState?

    /** A workflow run. */
    public data class Workflow(
        override val id: String,
        override val title: String,
        override val status: SubagentRunState,
        override val elapsed: ElapsedUiState?,
        /** The user message the workflow received as input, or `null` when there is none. */
        public val input: ChatRowUiState.UserMessage?,
        val phases: ImmutableList<WorkflowPhaseUiState>,
        /** The pinned exchange output row. */
        val output: ExchangeOutputUiState,
        /** The stop action, `null` when there is none. */
        public val stop: ChatAction? = null,
    ) : BackgroundItemUiState

    /** A spawned sub-agent. */
    public data class Subagent(
        override val id: String,
        override val title: String,
        override val status: SubagentRunState,
        override val elapsed: ElapsedUiState?,
        val parentTitle: String?,
        val hasPendingPermission: Boolean,
        /**
         * This sub-agent's own transcript rows, using the same [ChatRowUiState] variants
         * as the main transcript.
         */
        val transcript: ImmutableList<ChatRowUiState>,
        /** Whether the sub-agent can be cancelled. */
        val isCancellable: Boolean = false,
    ) : BackgroundItemUiState

    /** A background work item; its sub-kind is given by [taskType]. */
    public data class Task(
        override val id: String,
        override val title: String,
        override val status: SubagentRunState,
        override val elapsed: ElapsedUiState?,
        /** The `task_type` sub-kind of this item. */
        val taskType: BackgroundTaskType,
        /** The card this item refers to, or `null` when there is none. */
        val card: ChatCardTarget?,
        /** Whether the item can be stopped. */
        val isStoppable: Boolean = false,
    ) : BackgroundItemUiState
}
