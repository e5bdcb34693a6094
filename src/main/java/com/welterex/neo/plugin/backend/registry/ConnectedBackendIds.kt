/*
 * Publishes the ids of backends whose instance state is Connected, as a StateFlow kept alive in
 * the given scope.
 */
package com.welterex.neo.plugin.backend.registry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

fun BackendRegistry.connectedBackendIds(
    scope: CoroutineScope,
): StateFlow<Set<String>> {
    // Each new catalog snapshot cancels the previous state combination and rebuilds it from the
    // current descriptors.
    return catalog.flatMapLatest { snapshot ->
        val backends = snapshot.descriptors

        if (backends.isEmpty()) {
            flowOf(emptySet())
        } else {
            // States arrive in descriptor order, so zip matches each state to its backend.
            combine(backends.map { instanceState(it.id) }) { states ->
                backends
                    .zip(states)
                    .filter { (_, state) -> state is BackendInstanceState.Connected }
                    .map { (backend, _) -> backend.id }
                    .toSet()
            }
        }
    }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = emptySet(),
    )
}
