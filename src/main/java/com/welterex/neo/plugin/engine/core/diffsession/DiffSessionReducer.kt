/*
 * Folds journal events into per-path diff state. Events outside the parent session scope are
 * dropped, and a SessionReady event replaces the state with a fresh ready one. After that, only
 * tool-call start and update events are applied, with their Diff blocks normalized first. All
 * other events leave the state untouched.
 */
package com.welterex.neo.plugin.engine.core.diffsession

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.core.Reducer
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import com.welterex.neo.plugin.engine.core.inParentSessionScope

/**
 * A fold that builds the [DiffSessionState] from the journal's tool-call events.
 *
 * Events are ignored until a [BackendEvent.SessionReady] arrives, which resets the state and starts folding;
 * [startReady] skips that gate. `Diff` content blocks are passed through [normalizer] before they are folded.
 */
class DiffSessionReducer(
    /** When `true`, skip the [BackendEvent.SessionReady] gate and fold from the first event. */
    startReady: Boolean = false,
    /** Content-block normalizer applied to every `Diff` before it is folded; [DiffNormalizer.Identity] by default. */
    private val normalizer: DiffNormalizer = DiffNormalizer.Identity,
) : Reducer<DiffSessionState> {

    /**
     * With startReady false, every event before the first SessionReady is ignored.
     */
    override val initialState: DiffSessionState = DiffSessionState(ready = startReady)

    override fun fold(state: DiffSessionState, event: StoredEngineEvent): DiffSessionState {
        // The journal sequence is handed to createToolCall and updateToolCall along with the
        // normalized call.
        val seq = event.sequence
        // Only events in the parent session's scope are folded.
        val backendEvent = event.event.inParentSessionScope() ?: return state
        // Checked before the ready gate, so a later SessionReady also throws away the state built
        // so far and restarts from a new ready state.
        if (backendEvent is BackendEvent.SessionReady) return DiffSessionState(ready = true) // reset and start folding
        if (!state.ready) return state // not ready yet: ignore
        when (backendEvent) {
            is BackendEvent.ToolCallStarted -> {
                // Normalize the diff blocks before the call is folded.
                val call = backendEvent.copy(content = backendEvent.content.normalized())
                state.createToolCall(seq, call)
            }
            is BackendEvent.ToolCallUpdated -> {
                // Same: normalize the diff blocks, if any, before the update is folded.
                val call = backendEvent.copy(content = backendEvent.content?.normalized())
                // Content stays null when the update carried none, rather than becoming an empty
                // list.
                state.updateToolCall(seq, call)
            }
            else -> Unit // other events are not relevant to this projection
        }
        // The results of createToolCall and updateToolCall are not used, so their effect must land
        // on state itself, which is returned as the same instance.
        return state
    }

    /**
     * Apply [normalizer] to every `Diff` block; other blocks pass through unchanged and order is kept.
     */
    private fun List<ToolContent>.normalized(): List<ToolContent> =
        map {
            // Used as an expression with no else branch, this when must cover every ToolContent
            // subtype, so adding a new one needs a branch here.
            when (it) {
                is ToolContent.Diff -> normalizer.normalize(it)
                is ToolContent.Text, is ToolContent.Image -> it
            }
        }
}
