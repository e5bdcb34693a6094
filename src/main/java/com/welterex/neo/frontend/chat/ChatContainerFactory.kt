/*
 * Wires up the chat feature for one workspace. A single ChatSessionService is shared by every chat
 * place, and a ChatPlaceManager tracks the tool window and any other places; the notifier,
 * telemetry and attachments all read from that manager. Everything launched here runs in
 * ctx.lifetime.scope, so it stops when that lifetime ends. A click on a notification goes through
 * a channel to focusChat. The order of steps matters: the manager must exist before the drafts are
 * pruned and before the notifier and the tool window are built, because all of them depend on it.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.account.SendAccessTracker
import com.welterex.neo.frontend.agent.AgentContainer
import com.welterex.neo.frontend.catalog.ChatRepositoryProvider
import com.welterex.neo.frontend.catalog.application.service.ChatTitleProvider
import com.welterex.neo.frontend.chat.application.mcp.JetBrainsMcpSetupFactory
import com.welterex.neo.frontend.chat.application.port.ChatPlaceProvider
import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.application.preference.RememberedModelSetupFactory
import com.welterex.neo.frontend.chat.application.service.ChatNotifier
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.chat.application.service.FirstShowConnectionController
import com.welterex.neo.frontend.chat.application.usecase.preference.ResolveNewChatModelUseCase
import com.welterex.neo.frontend.chat.application.usecase.preference.RestoreRememberedModelUseCase
import com.welterex.neo.frontend.chat.application.usecase.preference.RestoreRememberedThinkingLevelUseCase
import com.welterex.neo.frontend.chat.infrastructure.facade.ChangeMarkerAdapter
import com.welterex.neo.frontend.chat.infrastructure.facade.ChatDirectorySessionDirectoryProvider
import com.welterex.neo.frontend.chat.infrastructure.facade.FacadeMentionCandidates
import com.welterex.neo.frontend.chat.infrastructure.facade.FacadeNotificationPort
import com.welterex.neo.frontend.chat.infrastructure.facade.FacadeToolPathNavigator
import com.welterex.neo.frontend.chat.infrastructure.facade.FacadeWorkspaceNotificationPort
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.repository.McpServerConfigRepository
import com.welterex.neo.frontend.chat.repository.MentionStore
import com.welterex.neo.frontend.history.application.port.ChatDirectoryPort
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.frontend.navigation.CHAT_TOOL_WINDOW_ID
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import com.welterex.neo.frontend.telemetry.controlTelemetry
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.backend.registry.connectedBackendIds
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.DefaultChatSessionFactory
import com.welterex.neo.telemetry.TelemetryRecorder
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Builds the [ChatContainer], assembling the shared [ChatSessionService], the notifier,
 * editor actions, and the chat tool window from the [ctx] anchors.
 */
internal class ChatContainerFactory(
    internal val ctx: WorkspaceContext,
    private val registry: BackendRegistry,
    private val catalog: ChatRepositoryProvider,
    private val telemetry: TelemetryRecorder,
    private val preferences: ChatPreferenceStore,
    private val mentions: MentionStore,
    private val sendAccess: SendAccessTracker,
    private val agents: AgentContainer,
    private val chatDirectories: ChatDirectoryPort,
    private val chatPlace: ChatPlaceProvider,
    private val languages: UiLanguageStore,
) {
    /**
     * Builds the full set of collaborators and returns them bundled in one ChatContainer; the
     * coroutines launched along the way keep collecting until the scope is cancelled.
     */
    fun create(): ChatContainer {
        val scope = ctx.lifetime.scope
        val workingDirectory = ctx.workspace.workingDirectory
        // This one value goes to both the place factory and the returned container, so both
        // observe the same connected-backend state.
        val connectedBackendIds = registry.connectedBackendIds(scope = scope)
        // All places share this one service. MCP configs come from the workspace file under the
        // working directory. The remembered model and thinking level are restored from the same
        // preference store that is passed in directly.
        val sessionService = ChatSessionService(
            scope = scope,
            backendService = registry,
            sessionFactory = DefaultChatSessionFactory(scope),
            mcpServerConfigProvider = McpServerConfigRepository(McpServerConfigRepository.workspaceFile(workingDirectory)),
            telemetry = telemetry,
            modelSetupFactory = RememberedModelSetupFactory(
                scope = scope,
                restoreRememberedModel = RestoreRememberedModelUseCase(ResolveNewChatModelUseCase(preferences)),
                restoreRememberedThinkingLevel = RestoreRememberedThinkingLevelUseCase(preferences),
            ),
            preferences = preferences,
            jetBrainsMcpSetup = JetBrainsMcpSetupFactory(ctx.facade.ideMcpServer),
            sessionDirectories = ChatDirectorySessionDirectoryProvider(workingDirectory, chatDirectories),
            toolPathNavigator = FacadeToolPathNavigator(ctx.workspace),
            resolveText = languages::resolve,
        )
        val mentionCandidates = FacadeMentionCandidates(ctx.workspace)
        val workspaceNotifications = FacadeWorkspaceNotificationPort(ctx.attention, languages::resolve)

        val places = ChatPlaceFactory(
            ctx = ctx,
            registry = registry,
            catalog = catalog,
            telemetry = telemetry,
            preferences = preferences,
            sendAccess = sendAccess,
            agents = agents,
            sessionService = sessionService,
            connectedBackendIds = connectedBackendIds,
            // The selected worktree, else the workspace's own directory.
            chatDirectory = { chatDirectories.selected.value ?: workingDirectory },
            languages = languages,
        )
        // This binding follows the chat tool window's visibility and becomes the manager's default
        // binding for places.
        val runtimeBinding = places.binding(
            visible = ctx.ui.toolWindowVisibility(CHAT_TOOL_WINDOW_ID),
        )
        // chatPlace::preferredPlace is a bound reference, so the provider is asked each time the
        // manager calls it, not once here.
        val placeRegistry = ChatPlaceManager(
            scope = scope,
            toolWindowBinding = runtimeBinding,
            preferredPlace = chatPlace::preferredPlace,
        )
        // This needs the manager's openChats, so it can only run after placeRegistry has been
        // built.
        sessionService.closeUnusedDrafts(placeRegistry.openChats)

        // The lambda looks up the focused place on every call, so each event is attributed to
        // whichever place has focus at that moment.
        val controlTelemetry = controlTelemetry(telemetry) { placeRegistry.focusedPlace().runtimeBinding }
        // With unlimited capacity, the notifier's trySend is never refused for lack of buffer
        // space, so clicks queue up while focusChat handles earlier ones.
        val focusRequests = Channel<ChatId>(capacity = Channel.UNLIMITED)
        val notifier = notifier(
            placeRegistry.watchedChats,
            catalog.titles,
            controlTelemetry,
            focusRequests,
        )
        // The tool window is registered right after it is created. Only then does the notifier
        // start observing open sessions, so a finished chat is never reported before the tool
        // window place is known to the manager.
        val toolWindow = places.create(runtimeBinding, notifier, placeRegistry)
        placeRegistry.register(toolWindow)
        val viewModel = toolWindow.viewModel
        notifier.observe(sessionService.openSessions)

        // Only true focus signals get through the filter. Each time the tool window gains focus,
        // the manager marks it as the activated place.
        scope.launch {
            ctx.ui
                .toolWindowFocused(CHAT_TOOL_WINDOW_ID)
                .filter { it }
                .collect { placeRegistry.activated(toolWindow) }
        }
        // Any place request, whatever its content, brings the chat tool window into view.
        scope.launch { toolWindow.requests.collect(ToolWindowShowCollector(this@ChatContainerFactory)) }
        // Requests are handled one at a time, in the order they were sent, for as long as the
        // scope lives.
        scope.launch { for (chatId in focusRequests) focusChat(placeRegistry, chatId) }

        // Forward the diff sessions' changes to document markers.
        ChangeMarkerAdapter(placeRegistry.diffSessions, ctx.markers).start(scope)

        // The callback resolves the focused place when a range is attached, so the range goes to
        // whichever chat has focus then, not the one that had focus at build time.
        val attachments = ChatAttachmentsFactory(
            ctx = ctx,
            mentionCandidates = mentionCandidates,
            notifications = workspaceNotifications,
            resolveText = languages::resolve,
        ) { range -> placeRegistry.focusedPlace().viewModel.dispatch(ChatAction.AttachRange(range)) }
            .create()

        // The first-show controller links the agents' readiness to the tool window view model's
        // connect.
        return ChatContainer(
            toolWindow = toolWindow,
            attachments = attachments,
            mentions = mentions,
            highlighting = ctx.highlighting,
            places = places,
            registry = placeRegistry,
            sessionService = sessionService,
            connectedBackendIds = connectedBackendIds,
            controlTelemetry = controlTelemetry,
            disconnectListener = notifier,
            firstShowConnection = FirstShowConnectionController(
                scope = scope,
                readyToConnect = agents.readyToConnect,
                connect = viewModel::connectIfInstalled,
            ),
        )
    }

    /**
     * If a chat sits in a place other than the tool window, that place is revealed. If the chat is
     * unknown or lives in the tool window, the tool window's view model gets FocusChat with a null
     * second argument. For example, a chat open in a separate place is revealed there, while a
     * chat with no place falls through to the tool window.
     */
    private fun focusChat(placeRegistry: ChatPlaceManager, chatId: ChatId) {
        val place = placeRegistry.placeOf(chatId)
        if (place != null && place !== placeRegistry.toolWindow) {
            placeRegistry.reveal(place)
        } else {
            placeRegistry.toolWindow.viewModel.dispatch(ChatAction.FocusChat(chatId))
        }
    }

    /**
     * Creates the notifier for finished chats; clicking a notification queues a focus request for the chat.
     */
    private fun notifier(
        watchedChats: StateFlow<Set<ChatId>>,
        titles: ChatTitleProvider,
        controlTelemetry: ControlTelemetry,
        focusRequests: Channel<ChatId>,
    ): ChatNotifier =
        ChatNotifier(
            scope = ctx.lifetime.scope,
            port = FacadeNotificationPort(ctx.attention, languages::resolve),
            projectName = ctx.workspace.name,
            chatTitle = titles::labeledTitleOf,
            // A chat shown in a visible tool window of the focused IDE needs no notification.
            isChatInFront = { chatId -> chatId in watchedChats.value },
            navigateTo = { chatId -> focusRequests.trySend(chatId) },
            // The notification offers the focus-chat control.
            reportOffer = { chatId -> controlTelemetry.offered(ChatAction.FocusChat(chatId).control, chatId.value) },
        )
}
