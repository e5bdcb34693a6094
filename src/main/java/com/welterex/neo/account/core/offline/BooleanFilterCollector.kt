/*
 * Forwards only true values from an untyped flow to a Boolean collector.
 */
package com.welterex.neo.account.core.offline

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that passes on only `true` values to [downstream].
 */
public class BooleanFilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The cast throws on null or non-Boolean input, so upstream must emit Booleans.
        if (value as Boolean) downstream.emit(value)
    }
}
