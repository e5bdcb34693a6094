/*
 * Maps each diff session state to true when its file list holds at least one entry; an empty list
 * gives false.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiState
import kotlinx.coroutines.flow.FlowCollector

class DiffFilesNonEmptyFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<DiffSessionUiState> {
    override suspend fun emit(value: DiffSessionUiState) {
        downstream.emit(value.files.isNotEmpty())
    }
}
