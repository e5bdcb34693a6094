/*
 * Assembles the chat panel for one workspace. binding() builds the runtime binding that ties open
 * sessions, visibility, drafts and prompt preparation to the workspace lifetime. create() turns
 * that binding into a ChatPlace whose view model is wired to workspace services. Callers must get
 * the binding first and pass it to create(), because both the tool path navigator and the view
 * model read the active chat from it. create() also starts an effect adapter that consumes the
 * view model's effects and routes them to the clipboard, dialogs, diff viewer, browser and
 * notifications. Notifications, mention candidates, drafts and the image materializer are built
 * once per factory and shared by every place it creates.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.account.SendAccessTracker
import com.welterex.neo.frontend.agent.AgentContainer
import com.welterex.neo.frontend.catalog.ChatRepositoryProvider
import com.welterex.neo.frontend.chat.application.port.BackendDisconnectListener
import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.application.scratch.ImageSourceMaterializer
import com.welterex.neo.frontend.chat.application.scratch.ScratchFileStore
import com.welterex.neo.frontend.chat.application.service.ChatExportSystemInfo
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.chat.application.usecase.MaterializePromptImagesUseCase
import com.welterex.neo.frontend.chat.application.usecase.OpenChatLinkUseCase
import com.welterex.neo.frontend.chat.application.usecase.preference.ResolveNewChatBackendUseCase
import com.welterex.neo.frontend.chat.infrastructure.facade.ChatDumpPublisher
import com.welterex.neo.frontend.chat.infrastructure.facade.ChatEffectAdapter
import com.welterex.neo.frontend.chat.infrastructure.facade.DiagnosticsExporter
import com.welterex.neo.frontend.chat.infrastructure.facade.FacadeMentionCandidates
import com.welterex.neo.frontend.chat.infrastructure.facade.FacadeToolPathNavigator
import com.welterex.neo.frontend.chat.infrastructure.facade.FacadeWorkspaceNotificationPort
import com.welterex.neo.frontend.chat.infrastructure.facade.ImagePublisher
import com.welterex.neo.frontend.chat.infrastructure.facade.ReplayJournalImporter
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.draft.SharedDrafts
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.frontend.chat.presentation.viewmodel.ChatViewModel
import com.welterex.neo.frontend.chat.presentation.viewmodel.RecordingOutsideDispatch
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.platform.facade.diff.DiffSideTitles
import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.ui.foundation.text.UiText

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.flow.StateFlow

/**
 * chatDirectory is passed on as a function, so the view model gets the path whenever it calls it
 * rather than a value fixed at construction.
 */
class ChatPlaceFactory(
    private val ctx: WorkspaceContext,
    private val registry: BackendRegistry,
    private val catalog: ChatRepositoryProvider,
    private val telemetry: TelemetryRecorder,
    private val preferences: ChatPreferenceStore,
    private val sendAccess: SendAccessTracker,
    private val agents: AgentContainer,
    private val sessionService: ChatSessionService,
    private val connectedBackendIds: StateFlow<Set<String>>,
    private val chatDirectory: () -> Path,
    private val languages: UiLanguageStore,
) {
    /**
     * Notifications resolve their text through the language store. The same port instance is
     * handed to the dump publisher, image publisher, diagnostics exporter and replay importer.
     */
    private val notifications = FacadeWorkspaceNotificationPort(ctx.attention, languages::resolve)
    private val mentionCandidates = FacadeMentionCandidates(ctx.workspace)
    /**
     * Each call to binding() takes a new place from this one SharedDrafts, so every binding from
     * this factory draws its draft store from the same object.
     */
    private val drafts = SharedDrafts()
    /**
     * The scratch store is tied to the workspace lifetime, not to the lifetime given to create().
     * This one materializer serves both prompt preparation and ImagePublisher.
     */
    private val imageMaterializer = ImageSourceMaterializer(ScratchFileStore(ctx.lifetime))
    private val materializePromptImages = MaterializePromptImagesUseCase(imageMaterializer)

    /**
     * The binding always runs on the workspace lifetime's scope, whatever lifetime is later passed
     * to create(). Drafts are allocated through sessionService.renewDraft, and prompts pass
     * through image materialization before use.
     */
    fun binding(visible: StateFlow<Boolean>): ChatRuntimeBinding = ChatRuntimeBinding(
        scope = ctx.lifetime.scope,
        openSessions = sessionService.openSessions,
        toolWindowVisible = visible,
        ideFocused = ctx.attention.applicationActive,
        draftStore = drafts.place(),
        renewDraft = sessionService::renewDraft,
        preparePrompt = materializePromptImages::invoke,
        defaultPermissionMode = preferences::defaultPermissionMode,
    )

    /**
     * The lifetime defaults to the workspace lifetime. Passing a shorter one makes the view
     * model's disposal and the effect adapter's coroutines end with it.
     */
    fun create(
        binding: ChatRuntimeBinding,
        disconnectListener: BackendDisconnectListener,
        placeRegistry: ChatPlaceManager,
        lifetime: Lifetime = ctx.lifetime,
    ): ChatPlace {
        // Tool paths resolve against the active chat's working directory, falling back to the workspace one.
        val toolPathNavigator = FacadeToolPathNavigator(ctx.workspace) {
            // This is read on every resolution, so switching to a chat with another cwd changes
            // the base without rebuilding the navigator.
            binding.active.value?.configuration?.cwd ?: ctx.workspace.workingDirectory
        }
        // systemInfoProvider and acpLogSource are lambdas evaluated when called. acpLogSource
        // yields null whenever the environment's log file is not a regular file.
        val viewModel = ChatViewModel(
            cs = lifetime.scope,
            backendService = registry,
            chatDirectory = chatDirectory,
            sessionService = sessionService,
            connectedBackendIds = connectedBackendIds,
            collectExportSystemInfo = { ChatExportSystemInfo.collect(ctx.facade.environment, ctx.workspace.name) },
            toolPathResolver = toolPathNavigator,
            files = ctx.files,
            mentionCandidates = mentionCandidates,
            saveDocuments = ctx.facade::saveAllDocuments,
            refreshPath = { path -> ctx.workspace.refreshPath(path) },
            chatTitle = catalog.titles::labeledTitleOf,
            disconnectListener = disconnectListener,
            collectLogFile = {
                ctx.facade.environment.logFile.takeIf { Files.isRegularFile(it) }
            },
            runtimeBinding = binding,
            telemetry = telemetry,
            preferences = preferences,
            resolveNewChatBackend = ResolveNewChatBackendUseCase(
                preferences,
            ),
            sendAccess = sendAccess,
            agents = agents.controller.state,
            placeRegistry = placeRegistry,
        )
        // Disposal is hooked to the same lifetime whose scope runs the view model, so both end
        // together.
        lifetime.onTerminate { viewModel.dispose() }
        val place = ChatPlace(viewModel, binding)
        // Effects start only after the place exists, because the adapter takes the place itself as
        // focusPrompt.
        startEffects(place, toolPathNavigator, lifetime)
        return place
    }

    @OptIn(RecordingOutsideDispatch::class)
    private fun startEffects(place: ChatPlace, toolPathNavigator: FacadeToolPathNavigator, lifetime: Lifetime) {
        val viewModel = place.viewModel
        // Saving a dump has two routes: dispatching SaveChatDump directly, or recording it as a
        // control offer on the view model. ChatDumpPublisher decides which one to use.
        val exporter = ChatDumpPublisher(
            clipboard = ctx.facade.clipboard,
            workspace = ctx.workspace,
            notifications = notifications,
            resolveText = languages::resolve,
            onSave = { dump -> viewModel.dispatch(ChatAction.SaveChatDump(dump)) },
            onOffer = { dump -> viewModel.recordControlOffer(ChatAction.SaveChatDump(dump)) },
            onSaveFailed = viewModel::showError,
        )
        // The link use case shares the same tool path navigator, so it sees the active chat's
        // working directory. It is reused by ImagePublisher below.
        val openLink = OpenChatLinkUseCase(toolPathNavigator, ctx.browser, languages::resolve)
        ChatEffectAdapter(
            effects = viewModel.effects,
            ui = ctx.ui,
            clipboard = ctx.facade.clipboard,
            showDiff = { requests -> ctx.diffViewer.show(requests, diffSideTitles()) },
            navigator = toolPathNavigator,
            openLink = openLink,
            exporter = exporter,
            images = ImagePublisher(
                ctx.facade.clipboard,
                ctx.workspace,
                imageMaterializer,
                openLink,
                notifications,
                languages::resolve,
            ),
            diagnostics = DiagnosticsExporter(viewModel, ctx.workspace, notifications, languages::resolve),
            replay = ReplayJournalImporter(viewModel, ctx.workspace, notifications, languages::resolve),
            agents = agents.panel,
            place = place,
        ).start(lifetime.scope)
    }

    /**
     * Titles are resolved on each diff request, so a change of UI language applies to the next
     * diff shown.
     */
    private fun diffSideTitles(): DiffSideTitles =
        DiffSideTitles(
            before = languages.resolve(UiText.Resource("ide.diff.before")),
            after = languages.resolve(UiText.Resource("ide.diff.after")),
        )

}
