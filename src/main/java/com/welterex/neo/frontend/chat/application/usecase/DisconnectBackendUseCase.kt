/*
 * Forwards the given backend id to the registry's suspending disconnect, adding no checks of its
 * own.
 */
package com.welterex.neo.frontend.chat.application.usecase

import com.welterex.neo.plugin.backend.registry.BackendRegistry

/**
 * Disconnects one backend.
 */
class DisconnectBackendUseCase(
    private val backendRegistry: BackendRegistry
) {
    suspend operator fun invoke(backendId: String) {
        backendRegistry.disconnect(backendId)
    }
}
