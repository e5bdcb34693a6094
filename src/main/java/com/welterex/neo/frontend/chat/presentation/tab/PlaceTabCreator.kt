/*
 * A function object that creates a tab place through the ChatTabManager and records in a shared
 * boolean reference that a creation happened.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.platform.facade.workspace.EditorTabId
import kotlin.jvm.internal.Ref

private class PlaceTabCreator(
    private val created: Ref.BooleanRef,
    private val manager: ChatTabManager,
) : (EditorTabId) -> ChatTabManager.TabPlace {

    override fun invoke(it: EditorTabId): ChatTabManager.TabPlace {
        // Tells the caller that a new tab had to be created.
        created.element = true
        return manager.create(it)
    }
}
