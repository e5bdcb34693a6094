/*
 * Declines a pending elicitation by sending the backend a cancelled answer for the event's request
 * id.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.host.ElicitationAnswer
import com.welterex.neo.plugin.engine.api.model.BackendEvent

private suspend fun DefaultEngine.cancelElicitation(event: BackendEvent.ElicitationRequested) {
    backend.answerElicitation(event.requestId, ElicitationAnswer.Cancelled)
}
