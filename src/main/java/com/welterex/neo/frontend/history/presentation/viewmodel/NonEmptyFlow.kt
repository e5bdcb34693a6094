/*
 * Exposes a set flow as a Boolean flow by sending every collection through a new
 * NonEmptyCollector.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reduces a set to whether it contains at least one element. */
internal class NonEmptyFlow(
    private val upstream: Flow<Set<*>>,
) : Flow<Boolean> {
    /**
     * Equal consecutive Booleans are all forwarded, because nothing here removes duplicates.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(NonEmptyCollector(collector))
}
