/*
 * Connection states of one backend instance, of which only Failed carries data.
 */
package com.welterex.neo.plugin.backend.registry

import com.welterex.neo.failure.Failure

/** Connection state of one backend instance. */
public sealed interface BackendInstanceState {

    public data object Disconnected : BackendInstanceState

    public data object Connecting : BackendInstanceState

    public data object Connected : BackendInstanceState

    public data class Failed(public val failure: Failure) : BackendInstanceState {

        /**
         * Shows just the failure's detail instead of the default data class text.
         */
        override fun toString(): String = "Failed: ${failure.detail}"
    }
}
