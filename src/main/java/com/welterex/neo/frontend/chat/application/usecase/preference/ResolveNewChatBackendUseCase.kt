/*
 * Picks a backend id for a new chat from the configured list, the stored last backend and the
 * connected ids, and returns null only when nothing is configured.
 */
package com.welterex.neo.frontend.chat.application.usecase.preference

import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.plugin.backend.registry.BackendDescriptor

/**
 * Decides which backend a chat that has no entry yet should open with.
 *
 * The last used backend wins if it is still configured; otherwise the first configured backend that
 * is connected, and otherwise the first configured one.
 */
class ResolveNewChatBackendUseCase(
    private val preferences: ChatPreferenceStore,
) {
    /**
     * @param configured backends the loaded configuration resolves, in configured order
     * @param connected backends an open session already reaches, preferred over the rest of the
     *        configured order
     */
    operator fun invoke(
        configured: List<BackendDescriptor>,
        connected: Set<String>,
    ): String? {
        val resolved = configured.map { it.id }
        // A remembered backend that is no longer configured is ignored.
        preferences.lastBackend()?.takeIf(resolved::contains)?.let { return it }
        // For example, with configured a, b, c, connected c and no usable last backend, c is
        // chosen; with nothing connected, a is chosen.
        return resolved.firstOrNull(connected::contains) ?: resolved.firstOrNull()
    }
}
