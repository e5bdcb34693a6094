/*
 * For each non-null emitted runtime, starts diff-session edit sync, then makes the view model's
 * selection follow that runtime's backend id.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime

private class RuntimeSelectionCollector(
    private val viewModel: ChatViewModel,
) : kotlinx.coroutines.flow.FlowCollector<ChatRuntime?> {
    override suspend fun emit(value: ChatRuntime?) {
        value?.let {
            viewModel.diffSessions.startEditSync(it)
            viewModel.selection.follow(it.configuration.backendId)
        }
    }
}
