/*
 * Turns each Unit emission into a full view model refresh, with no disposal check.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshTriggerCollector(private val viewModel: HistoryViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.refresh()
    }
}
