/*
 * Data-class equality makes backend id plus session id one history key.
 */
package com.welterex.neo.frontend.catalog.domain.model

import com.welterex.neo.plugin.engine.api.model.BackendSessionId

data class HistoryEntryKey(val backendId: String, val sessionId: BackendSessionId)
