/*
 * Intercepts stored engine events and claims only backend events that sessionRunFlow classifies.
 * The actual fold is deferred into the returned Claim lambda.
 */
package com.welterex.neo.plugin.backend.facade.subagent

import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.ChatElementIntercept
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

/**
 * Claims backend sub-agent events that belong to the run container flow and folds them
 * into [ChatElement.SubagentRun] elements.
 */
internal object SessionSubagentRuns : ChatElementIntercept {

    override fun claim(elements: PersistentList<ChatElement>, event: StoredEngineEvent): ChatElementIntercept.Claim? {
        // Engine events that are not from the backend return null, so no claim is made.
        val backendEvent = (event.event as? EngineEvent.FromBackend)?.event ?: return null
        val flow = sessionRunFlow(elements, backendEvent) ?: return null
        // The flow is chosen now from the current elements, but the fold runs only when the Claim
        // lambda is invoked.
        return ChatElementIntercept.Claim { flow.fold(elements, event) }
    }
}
