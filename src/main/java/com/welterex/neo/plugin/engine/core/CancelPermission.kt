/*
 * Declines a pending permission request by sending the backend a cancelled decision for the
 * event's request id.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.host.PermissionDecision
import com.welterex.neo.plugin.engine.api.model.BackendEvent

private suspend fun DefaultEngine.cancelPermission(event: BackendEvent.PermissionRequested) {
    backend.answerPermission(event.requestId, PermissionDecision.Cancelled)
}
