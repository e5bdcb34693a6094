/*
 * Supplies three things for each tab id: the tab's view, built for a given lifetime, a live title,
 * and its menu actions.
 */
package com.welterex.neo.platform.facade.workspace

import kotlinx.coroutines.flow.StateFlow

interface EditorTabContent {
    fun view(
        id: EditorTabId,
        lifetime: Lifetime,
    ): EditorTabView

    fun title(id: EditorTabId): StateFlow<String>

    fun menuActions(id: EditorTabId): List<UiAction>
}
