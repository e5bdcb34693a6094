/*
 * Scopes coroutine work, runs callbacks on termination and can create named child lifetimes.
 */
package com.welterex.neo.platform.facade.workspace

import kotlinx.coroutines.CoroutineScope

interface Lifetime {
    val scope: CoroutineScope

    fun onTerminate(action: () -> Unit)

    fun child(debugName: String): TerminableLifetime
}
