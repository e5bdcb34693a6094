/*
 * Bridges a flow of closed editor tab ids to the chat tab manager, handling each emitted id in
 * turn.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.platform.facade.workspace.EditorTabId
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forgets a tab when its editor tab is closed, then reports the closed tab
 * together with a snapshot of the tabs still open to the repository.
 */
private class TabClosedCollector(
    private val manager: ChatTabManager,
) : FlowCollector<EditorTabId> {

    override suspend fun emit(id: EditorTabId) {
        manager.forget(id)
        // The snapshot of open places is taken after forget has run, so it reflects the manager's
        // state once the closed tab is dropped.
        manager.repository.closed(
            id,
            manager.tabPlaces.keys.toSet(),
            50,
        )
    }
}
