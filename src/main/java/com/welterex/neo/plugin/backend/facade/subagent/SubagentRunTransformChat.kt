/*
 * Chat transform that reacts to only two events. A terminated session disconnects every still-open
 * subagent run, async task and workflow run, and a backend SessionReady clears their recorded
 * start times. Every other event returns the list unchanged.
 */
package com.welterex.neo.plugin.backend.facade.subagent

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.ChatElementTransform
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

internal object SubagentRunTransformChat : ChatElementTransform {

    /**
     * Each chained helper returns its input when nothing applies, so the common case makes no
     * copies.
     */
    override fun transform(
        elements: PersistentList<ChatElement>,
        event: StoredEngineEvent,
    ): PersistentList<ChatElement> = when (val engineEvent = event.event) {
        is EngineEvent.SessionTerminated -> elements
            .terminateOpenSubagentRuns(event)
            .terminateOpenAsyncTasks(event)
            .terminateOpenWorkflowRuns(event)
        is EngineEvent.FromBackend -> when (engineEvent.event) {
            is BackendEvent.SessionReady -> elements
                .forgetReplayedRunStarts()
                .forgetReplayedAsyncTaskStarts()
                .forgetReplayedWorkflowStarts()
            else -> elements
        }
        else -> elements
    }
}
