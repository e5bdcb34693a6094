/*
 * A single-method callback, usable as a lambda, told the id of a backend being disconnected.
 */
package com.welterex.neo.frontend.chat.application.port

/** Learns that a backend is being disconnected. */
fun interface BackendDisconnectListener {
    fun onBackendDisconnecting(backendId: String)
}
