/*
 * Folds each stored engine event in the parent session's scope into an EditsState: tool call
 * starts and updates record their edited paths and status, and a finished turn calls finishTurn.
 * Every other event, in scope or not, yields withoutSignal.
 */
package com.welterex.neo.plugin.engine.core.edits

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ToolKind
import com.welterex.neo.plugin.engine.core.Reducer
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import com.welterex.neo.plugin.engine.core.inParentSessionScope

/** Per-event reducer producing [EditSignal]s. */
class EditsReducer : Reducer<EditsState> {
    override val initialState: EditsState = EditsState()

    override fun fold(state: EditsState, event: StoredEngineEvent): EditsState {
        // Only events in the parent session's scope are folded
        val inner = event.event.inParentSessionScope() ?: return state.withoutSignal()
        // An update with no content passes null paths to record, not an empty list.
        return when (inner) {
            is BackendEvent.ToolCallStarted -> state.record(inner.toolCallId.value, editPaths(inner.content, inner.kind), inner.status)
            is BackendEvent.ToolCallUpdated -> state.record(inner.toolCallId.value, inner.content?.let { editPaths(it, inner.kind ?: ToolKind.OTHER) }, inner.status)
            is BackendEvent.TurnFinished -> state.finishTurn()
            else -> state.withoutSignal()
        }
    }
}
