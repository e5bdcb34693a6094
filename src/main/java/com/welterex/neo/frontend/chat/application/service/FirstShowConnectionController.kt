/*
 * Waits for the first request, then connects once with null and connects again for each later
 * readiness value.
 */
package com.welterex.neo.frontend.chat.application.service

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * On the first request only, connects at once with no value and then
 * connects again for every value emitted by [readyToConnect].
 */
internal class FirstShowConnectionController(
    private val scope: CoroutineScope,
    private val readyToConnect: Flow<String?>,
    private val connect: (String?) -> Unit,
) {
    private val requested = AtomicBoolean(false)

    fun requestConnect() {
        // Only the first caller flips the flag, so repeated or concurrent calls return without
        // connecting.
        if (!requested.compareAndSet(false, true)) return
        connect(null)
        scope.launch {
            // Every emission, including null, triggers another connect.
            readyToConnect.collect { connect(it) }
        }
    }
}
