/*
 * Tab content providers are registered first, then tabs are opened, focused and closed by id. Each
 * tab's selection is exposed as state, and closed ids arrive as a flow.
 */
package com.welterex.neo.platform.facade.workspace

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface EditorTabs {
    fun register(content: EditorTabContent)

    fun open(
        id: EditorTabId,
        near: EditorTabId? = null,
    )

    fun focus(id: EditorTabId)

    fun close(id: EditorTabId)

    fun selected(id: EditorTabId): StateFlow<Boolean>

    val closed: Flow<EditorTabId>
}
