/*
 * Counts, per native configuration domain, the NativeConfigChanged backend events in the log;
 * every other event leaves the map unchanged.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain

/** How many times each native configuration surface has changed. */
class NativeConfigChangeCountReducer : Reducer<Map<NativeConfigDomain, Int>> {
  override val initialState: Map<NativeConfigDomain, Int> = emptyMap()

  override fun fold(
    state: Map<NativeConfigDomain, Int>,
    event: StoredEngineEvent,
  ): Map<NativeConfigDomain, Int> =
    when (val inner = event.event) {
      is EngineEvent.FromBackend ->
        when (val backend = inner.event) {
          is BackendEvent.NativeConfigChanged ->
            state + (backend.domain to ((state[backend.domain] ?: 0) + 1))

          else -> state
        }

      else -> state
    }
}
