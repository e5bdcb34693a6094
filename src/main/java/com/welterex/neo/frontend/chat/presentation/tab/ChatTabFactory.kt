/*
 * Builds a ChatTabManager for one workspace window from its context, the chat container and the
 * catalog, then registers a workspace action that opens a new chat tab through that manager. Each
 * call to create() builds a separate manager and registers the action again. Titles and labels
 * stay as UiText until resolveText turns them into strings.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.catalog.ChatRepositoryProvider
import com.welterex.neo.frontend.catalog.domain.model.NEW_CHAT_TITLE
import com.welterex.neo.frontend.chat.ChatContainer
import com.welterex.neo.frontend.chat.FactoryChatPlaceSource
import com.welterex.neo.frontend.chat.application.usecase.LoadChatUseCase
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.ui.foundation.text.UiText

/**
 * Wires Neo's editor-tab UI for one workspace window, tying the tab-strip lifecycle to the chat
 * feature.
 */
class ChatTabFactory(
    private val ctx: WorkspaceContext,
    private val chat: ChatContainer,
    private val catalog: ChatRepositoryProvider,
    private val resolveText: (UiText) -> String,
) {
    /**
     * Installs the editor-tab chat for the window: a manager for every chat pinned to its own tab,
     * backed by a workspace-local restore store, plus the workspace action that opens a new chat tab.
     */
    fun create(): ChatTabManager {
        // The restore file and the manager's working directory both come from the same workspace
        // working directory. The place source and the manager share chat.registry.
        val manager =
            ChatTabManager(
                lifetime = ctx.lifetime,
                tabs = ctx.ui.editorTabs,
                source = FactoryChatPlaceSource(chat.places, chat.registry),
                registry = chat.registry,
                repository = ChatTabRepository(ChatTabRepository.workspaceFile(ctx.workspace.workingDirectory)),
                loadChat = LoadChatUseCase(chat.sessionService),
                workingDirectory = ctx.workspace.workingDirectory,
                titles = catalog.titles,
                newChatTitle = { resolveText(NEW_CHAT_TITLE) },
                disconnectListener = chat.disconnectListener,
            )
        // The label is passed as a lambda, so it is resolved each time it is read rather than once
        // here. The handler captures the manager built above.
        ctx.ui.workspaceAction(NEW_CHAT_TAB_ACTION_ID, { resolveText(NEW_CHAT_TAB_ACTION_TEXT) }) {
            manager.openNewChatTabNearFocused()
        }
        return manager
    }

    private companion object {
        /** The workspace action that opens a fresh chat in its own editor tab. */
        const val NEW_CHAT_TAB_ACTION_ID = "Neo.NewChatInEditorTab"

        /**
         * The resource key for the action's label, turned into a string through resolveText.
         */
        val NEW_CHAT_TAB_ACTION_TEXT = UiText.Resource("action.newChatInEditorTab")
    }
}
