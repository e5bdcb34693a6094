/*
 * Maps each upstream set to one Boolean: an empty set gives false, and a set with any elements
 * gives true.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Reduces a set to whether it contains at least one element. */
internal class NonEmptyCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Set<*>> {
    /**
     * The emit suspends, so upstream waits for downstream.
     */
    override suspend fun emit(value: Set<*>) = downstream.emit(!value.isEmpty())
}
