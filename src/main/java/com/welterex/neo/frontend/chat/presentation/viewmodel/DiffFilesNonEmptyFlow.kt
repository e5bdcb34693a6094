/*
 * Exposes whether the diff session currently has any files, emitting a flag for every upstream
 * state even when the answer has not changed.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DiffFilesNonEmptyFlow(
    private val upstream: Flow<DiffSessionUiState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DiffFilesNonEmptyFlowCollector(downstream = collector))
    }
}
