/*
 * A function object that creates a tab place for an editor tab id by handing the id to the
 * ChatTabManager.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.platform.facade.workspace.EditorTabId

private class NewTabCreator(
    private val manager: ChatTabManager,
) : (EditorTabId) -> ChatTabManager.TabPlace {

    override fun invoke(id: EditorTabId): ChatTabManager.TabPlace {
        return manager.create(id)
    }
}
