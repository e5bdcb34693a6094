/*
 * Wires Neo's per-project features when a workspace opens. It builds a worktree container, takes
 * its directories and grouping, adds the application-wide chat preference store, and combines them
 * into one NeoWorkspaceComposition. That composition is then passed, whole or in parts, to each
 * contributor: chat tool window, chat editor tabs, history tool window, provider and account
 * settings, and review editor UI. All these surfaces therefore share the same view models and
 * language store.
 */
package com.welterex.neo.frontend.di

import com.welterex.neo.frontend.chat.application.port.ChatPlaceProvider
import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.contributeChatToolWindow
import com.welterex.neo.frontend.chat.presentation.ui.contributeChatEditorTabs
import com.welterex.neo.frontend.history.presentation.ui.contributeHistoryToolWindow
import com.welterex.neo.frontend.review.presentation.editor.contributeReviewEditorUi
import com.welterex.neo.frontend.settings.contributeAccountSettings
import com.welterex.neo.frontend.settings.contributeProviderSettings
import com.welterex.neo.frontend.worktree.WorktreeContainerFactory
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.platform.facade.workspace.WorkspacePlugin

/**
 * Contributes Neo's user surfaces to one opened IntelliJ project.
 */
internal class NeoWorkspacePlugin : WorkspacePlugin {

    override fun onOpenWorkspace(ctx: WorkspaceContext) {
        val worktree = WorktreeContainerFactory(ctx).create()
        val directories = worktree.directories
        val grouping = worktree.grouping
        // The store comes from application services, so the chat place setting is shared by all
        // open projects. The bound reference store::chatPlace reads the current value on every
        // call instead of saving a copy.
        val store = ctx.applicationServices.get(ChatPreferenceStore::class.java)
        val composition = NeoWorkspaceComposition(
            ctx,
            directories,
            grouping,
            ChatPlaceProvider(store::chatPlace),
        )
        // The tool window and the editor tabs get the same composition and worktree, so both work
        // on one shared state.
        ctx.contributeChatToolWindow(composition, worktree)
        ctx.contributeChatEditorTabs(
            composition = composition,
            worktrees = worktree,
            overflow = composition.onboarding.rerunAction,
        )
        ctx.contributeHistoryToolWindow(composition.history, composition.languages, composition.telemetry)
        ctx.contributeProviderSettings(composition)
        ctx.contributeAccountSettings(composition.account, composition.languages)
        ctx.contributeReviewEditorUi(composition.review.viewModel, composition.languages)
    }
}
