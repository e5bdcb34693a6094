/*
 * Wraps a downstream Boolean collector and forwards only true values, keeping no state, so
 * repeated trues each pass through.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the emissions where the view is shown.
internal class WorktreesShownFilter(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
