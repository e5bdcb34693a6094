/*
 * Builds the History tool window for one workspace by wiring a HistoryViewModel to the workspace's
 * catalog, backends, chat places and tabs. The factory only holds its dependencies; each create()
 * call makes a new view model bound to the workspace lifetime. Effects the view model emits are
 * routed by a NavigationEffectAdapter onto places and tabs, or into the settings screen. The
 * returned container and the view model both read from catalog.repository.
 */
package com.welterex.neo.frontend.history

import com.welterex.neo.frontend.agent.domain.model.OfferedAgents
import com.welterex.neo.frontend.catalog.ChatRepositoryProvider
import com.welterex.neo.frontend.chat.ChatPlaceManager
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.chat.infrastructure.facade.FacadeWorkspaceNotificationPort
import com.welterex.neo.frontend.chat.presentation.tab.ChatTabManager
import com.welterex.neo.frontend.history.application.port.ChatDirectoryPort
import com.welterex.neo.frontend.history.domain.model.HistoryGrouping
import com.welterex.neo.frontend.history.presentation.viewmodel.HistoryViewModel
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.frontend.navigation.HISTORY_TOOL_WINDOW_ID
import com.welterex.neo.frontend.navigation.NavigationEffectAdapter
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.telemetry.TelemetryRecorder

import kotlinx.coroutines.flow.StateFlow

/**
 * Holds every collaborator History needs, so callers can build the window through create() without
 * knowing how its parts fit together.
 */
class HistoryContainerFactory(
    private val ctx: WorkspaceContext,
    private val registry: BackendRegistry,
    private val connectedBackendIds: StateFlow<Set<String>>,
    private val telemetry: TelemetryRecorder,
    private val catalog: ChatRepositoryProvider,
    private val sessionService: ChatSessionService,
    private val places: ChatPlaceManager,
    private val tabs: ChatTabManager,
    private val chatDirectories: ChatDirectoryPort,
    private val grouping: StateFlow<HistoryGrouping>,
    private val offeredAgents: OfferedAgents,
    private val languages: UiLanguageStore,
) {
    /** Builds the History store, refreshes its worktrees once its panel is shown, navigates its
     * effects onto the [places]/[tabs] this factory was given, and releases the store with the
     * workspace lifetime. */
    fun create(): HistoryContainer {
        // The view model and the navigation adapter below both run in this one workspace-lifetime
        // scope.
        val scope = ctx.lifetime.scope
        val viewModel = HistoryViewModel(
            cs = scope,
            historyRepository = catalog.repository,
            connectedBackendIds = connectedBackendIds,
            backendService = registry,
            sessionService = sessionService,
            cwd = ctx.workspace.workingDirectory,
            chatDirectories = chatDirectories,
            grouping = grouping,
            places = places,
            notifications = FacadeWorkspaceNotificationPort(
                ctx.attention,
                resolveText = languages::resolve,
            ),
            telemetry = telemetry,
            offeredAgents = offeredAgents,
        )
        // Refresh the worktree list when this panel becomes visible.
        viewModel.refreshWorktreesWhenShown(ctx.ui.toolWindowVisibility(HISTORY_TOOL_WINDOW_ID))
        // Dispose the store when the workspace lifetime ends.
        ctx.lifetime.onTerminate { viewModel.dispose() }
        // Starts after the view model exists, because it collects viewModel.effects. Navigation
        // effects go to places and tabs, and a settings request opens ctx.ui.showSettings. Note
        // that places is also the view model's navigator.
        NavigationEffectAdapter(viewModel.effects, places, tabs) { ctx.ui.showSettings() }.start(scope)
        // The container reads the same catalog.repository property the view model was given, so
        // entryOf looks keys up among the entries History shows.
        return HistoryContainer(viewModel, catalog.repository)
    }
}
