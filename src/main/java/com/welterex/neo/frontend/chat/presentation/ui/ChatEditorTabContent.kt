/*
 * Supplies the editor-tab content for chat tabs. For a tab id, it looks up that tab's chat place
 * in the shared tab manager, builds title-bar actions around it, and builds a Compose-backed Swing
 * component. It also exposes the tab's title and its context menu. Each call to view creates its
 * own navigation controller and hands it to both the title actions and the content, so both drive
 * the same panel route. The lifetime passed to view decides when the component is disposed.
 */
package com.welterex.neo.frontend.chat.presentation.ui

import com.welterex.neo.frontend.ChatPlaceContent
import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.chat.presentation.tab.ChatTabManager
import com.welterex.neo.frontend.chat.presentation.theme.ChatEditorTabDefaults
import com.welterex.neo.frontend.di.NeoWorkspaceComposition
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.frontend.worktree.WorktreeContainer
import com.welterex.neo.frontend.chatTitleActions
import com.welterex.neo.platform.facade.workspace.EditorTabContent
import com.welterex.neo.platform.facade.workspace.EditorTabId
import com.welterex.neo.platform.facade.workspace.EditorTabView
import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.platform.facade.workspace.UiAction
import com.welterex.neo.ui.foundation.card.ErrorLinks
import com.welterex.neo.ui.foundation.navigation.NavigationController
import kotlinx.coroutines.flow.StateFlow
import javax.swing.JComponent

internal class ChatEditorTabContent(
    private val composition: NeoWorkspaceComposition,
    private val worktrees: WorktreeContainer,
    private val overflow: UiAction,
    private val errorLinks: ErrorLinks,
    private val openAccount: () -> Unit,
) : EditorTabContent {
    /**
     * Every method here reads per-tab state through this one manager, keyed by the tab id.
     */
    private val tabs: ChatTabManager = composition.chatTabs

    override fun view(id: EditorTabId, lifetime: Lifetime): EditorTabView {
        val place = tabs.place(id)
        // The controller is new for each view and starts at PanelRoute.None, so an opened tab
        // shows no side panel until an action or the content navigates.
        val navigation = NavigationController<PanelRoute>(PanelRoute.None)
        val actions =
            chatTitleActions(
                composition,
                place,
                navigation,
                newChatTabAction(tabs, id, composition.languages),
                moveToToolWindowAction(tabs, id, composition.languages),
                errorLinks,
                openAccount,
                overflow,
            )
        // The component and the actions are built from the same place and navigation values, so
        // they stay in step.
        return EditorTabView(content(place, navigation, lifetime), actions)
    }

    override fun title(id: EditorTabId): StateFlow<String> = tabs.title(id)

    /**
     * The context menu holds only the move-to-tool-window action. Unlike the title-bar version, it
     * is given an explicit icon.
     */
    override fun menuActions(id: EditorTabId): List<UiAction> =
        listOf(moveToToolWindowAction(tabs, id, composition.languages, ChatActionIcons.MoveToToolWindow))

    private fun content(place: ChatPlace, navigation: NavigationController<PanelRoute>, lifetime: Lifetime): JComponent =
        chatSwingPanel(composition.chat, composition.languages, errorLinks, lifetime) {
            ChatPlaceContent(
                composition = composition,
                worktrees = worktrees,
                place = place,
                navigation = navigation,
                openAccount = openAccount,
                contentMaxWidth = ChatEditorTabDefaults.MaxContentWidth,
            )
        }
}
