/*
 * Turns chat-screen input into work on the active chat runtime, the feature controllers and
 * outbound platform effects, and projects their state back as one screen state. Every user action
 * goes through dispatch: it checks send access, records telemetry, then routes to the active
 * ChatRuntime, to a controller such as sessions, selection, export or diffSessions, or to a
 * WorkspaceEffect emitted through feedback. uiState and diffSessionState follow
 * runtimeBinding.active with flatMapLatest, so switching chats rebuilds their inputs from the new
 * runtime, or from emptyChat when none is active. The shared disposed flag gates the public entry
 * points and the init collectors, and dispose tears everything down once, cancelling the child
 * scope last.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.account.SendAccessStatus
import com.welterex.neo.account.SendAccessTracker
import com.welterex.neo.frontend.agent.presentation.state.AgentListState
import com.welterex.neo.frontend.agent.presentation.state.ManagedAgentOffer
import com.welterex.neo.frontend.chat.ChatPlaceManager
import com.welterex.neo.frontend.chat.application.port.BackendDisconnectListener
import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.application.port.EmptyMentionCandidates
import com.welterex.neo.frontend.chat.application.port.MentionCandidates
import com.welterex.neo.frontend.chat.application.port.ToolPathResolver
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.chat.application.service.SystemInfoDto
import com.welterex.neo.frontend.chat.application.usecase.preference.ResolveNewChatBackendUseCase
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.PathTarget
import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiState
import com.welterex.neo.frontend.chat.infrastructure.reportControlOffers
import com.welterex.neo.frontend.chat.presentation.action.AgentContextAction
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.draft.DraftCommand
import com.welterex.neo.frontend.chat.presentation.state.EditorGeneration
import com.welterex.neo.frontend.chat.presentation.draft.DraftStore
import com.welterex.neo.frontend.chat.presentation.effect.WorkspaceEffect
import com.welterex.neo.frontend.chat.presentation.mapper.ActiveChatInput
import com.welterex.neo.frontend.chat.presentation.mapper.BackendBarInput
import com.welterex.neo.frontend.chat.presentation.mapper.mention.mentionDisplayName
import com.welterex.neo.frontend.chat.presentation.mapper.token.PromptCompletableToken
import com.welterex.neo.frontend.chat.presentation.mapper.token.completionFor
import com.welterex.neo.frontend.chat.presentation.mapper.mention.suggestionsFor
import com.welterex.neo.frontend.chat.presentation.mapper.chatUiState
import com.welterex.neo.frontend.chat.presentation.runtime.pendingInteractions
import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjector
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.frontend.chat.presentation.runtime.acceptsMessages
import com.welterex.neo.frontend.chat.presentation.state.ChatUiState
import com.welterex.neo.frontend.chat.presentation.state.PromptPhase
import com.welterex.neo.frontend.chat.presentation.state.ErrorUiState
import com.welterex.neo.frontend.chat.presentation.state.PromptCompletionUiState
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import com.welterex.neo.frontend.telemetry.controlTelemetry
import com.welterex.neo.platform.facade.files.WorkspaceFiles
import com.welterex.neo.platform.facade.workspace.SettingsForm
import com.welterex.neo.plugin.backend.registry.BackendCatalog
import com.welterex.neo.plugin.backend.registry.descriptors
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.engine.api.host.ElicitationPick
import com.welterex.neo.plugin.engine.api.model.BackgroundWorkKey
import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.plugin.engine.api.model.LinePosition
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.PromptSegment
import com.welterex.neo.plugin.engine.api.model.SubagentRunKey
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.queue.SendOutcome
import com.welterex.neo.plugin.engine.serialization.JournalOrigin
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.ui.foundation.text.UiText

import java.nio.file.Path
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

import mu.KotlinLogging

/**
 * View model for the chat surface: sending, cancellation, chat navigation,
 * prompt-completion tracking and the per-feature controllers ([feedback],
 * [selection], [sessions], [export], [agentContext], [modelEdit]) that own
 * the individual workflows.
 */
class ChatViewModel(
    cs: CoroutineScope,
    backendService: BackendRegistry,
    chatDirectory: () -> Path,
    sessionService: ChatSessionService,
    connectedBackendIds: StateFlow<Set<String>>,
    collectExportSystemInfo: () -> SystemInfoDto,
    internal val toolPathResolver: ToolPathResolver,
    files: WorkspaceFiles,
    internal val mentionCandidates: MentionCandidates = EmptyMentionCandidates,
    saveDocuments: suspend () -> Unit = {},
    refreshPath: (Path) -> Unit = {},
    chatTitle: (ChatId) -> String? = { null },
    disconnectListener: BackendDisconnectListener = BackendDisconnectListener {},
    collectLogFile: () -> Path? = { null },
    internal val runtimeBinding: ChatRuntimeBinding,
    telemetry: TelemetryRecorder,
    preferences: ChatPreferenceStore,
    resolveNewChatBackend: ResolveNewChatBackendUseCase,
    internal val sendAccess: SendAccessTracker,
    /** Live agent definitions; feeds the backend bar. */
    private val agents: StateFlow<AgentListState>,
    placeRegistry: ChatPlaceManager,
) {
    // Kept as properties, unlike most constructor parameters, because member functions such as
    // refreshBackends and backendBarInput read them after construction.
    private val backendService: BackendRegistry = backendService
    // The same flow is handed to sessions and read again by backendBarInput on every active-chat
    // switch.
    private val connectedBackendIds: StateFlow<Set<String>> = connectedBackendIds

    /** Child scope of [cs] with its own job. */
    private val scope: CoroutineScope = cs + Job(cs.coroutineContext[Job])
    // Used only to log a failed new-session start in sendPrompt.
    private val logger = KotlinLogging.logger {}

    // Becomes true exactly once, through the compareAndSet in dispose; entry points, the init
    // collectors and openPath check it and return early once it is set.
    internal val disposed = AtomicBoolean(false)

    /** The managed-agent offer, narrowed out of [agents]; repeats are dropped. */
    private val managedAgent: StateFlow<ManagedAgentOffer?> = agents.map { it.managedOffer }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, agents.value.managedOffer)

    /** Chat-input configuration selection workflow. */
    internal val selection = ChatConfigSelection(
        scope, backendService, runtimeBinding, preferences, resolveNewChatBackend, managedAgent,
    )

    /** Diff review workflow with owned comparison-model lifetimes. */
    internal val diffSessions = ChatDiffSessions(scope, files, saveDocuments, refreshPath)

    /** Composer draft state, owned by the runtime binding. */
    internal val draftStore: DraftStore = runtimeBinding.draftStore

    // Stands in for a chat whenever no runtime is active: uiState falls back to its projection,
    // and sendPrompt shows the setup error on it; it shares draftStore with the active runtime.
    internal val emptyChat: ChatProjector = ChatProjector(
        scope = scope,
        draftStore = draftStore,
    )

    /** Owns the outbound transient-feedback channels read by [effects]. */
    private val feedback: ChatFeedbackController = ChatFeedbackController(
        runtimeBinding = runtimeBinding,
        emptyChat = emptyChat,
    )

    /** Chat-session lifecycle workflow. */
    internal val sessions: ChatSessionController = ChatSessionController(
        scope = scope,
        runtimeBinding = runtimeBinding,
        selection = selection,
        sessionService = sessionService,
        connectedBackendIds = this.connectedBackendIds,
        disconnectListener = disconnectListener,
        emptyChat = emptyChat,
        feedback = feedback,
        backendService = backendService,
        placeRegistry = placeRegistry,
        chatDirectory = chatDirectory,
    )

    /** Export workflow. */
    private val export: ChatExportController = ChatExportController(
        scope = scope,
        runtimeBinding = runtimeBinding,
        backendService = backendService,
        selection = selection,
        feedback = feedback,
        chatTitle = chatTitle,
        collectExportSystemInfo = collectExportSystemInfo,
        collectLogFile = collectLogFile,
        refreshPath = refreshPath,
    )

    /** Platform side effects; see [WorkspaceEffect]. */
    val effects: Flow<WorkspaceEffect> = feedback.effects

    // Unbounded, so trySend in attachRange never fails for lack of capacity while the channel is
    // open; after dispose closes it, trySend fails and the mention is dropped.
    private val mentionInsertChannel = Channel<MessageMention>(Channel.UNLIMITED)

    /** Mentions to insert into the composer, in order. */
    val mentionInserts: Flow<MessageMention> = mentionInsertChannel.receiveAsFlow()

    // Same buffering as mentionInsertChannel; askAboutSelection writes to it, and dispose closes
    // it.
    private val quoteAppendChannel = Channel<String>(Channel.UNLIMITED)

    /**
     * Selected quotes to append to the composer. Each arrival is one
     * append, so repeating the same quote is not coalesced away.
     */
    val quoteAppends: Flow<String> = quoteAppendChannel.receiveAsFlow()

    // Feeds backendBarInput and, in init, acts as a trigger for re-resolving selection proposals.
    private val catalog: StateFlow<BackendCatalog> = selection.catalog

    /** Whether a diagnostics export is running. */
    val exportingDiagnostics: StateFlow<Boolean> = export.exportingDiagnostics

    /** Context management workflow. */
    internal val agentContext = AgentContextViewModel(
        scope,
        runtimeBinding,
        { openPath(it) },
        ::showForm,
    )

    /** In-app editing of the currently offered models. */
    val modelEdit = ModelEditViewModel(
        scope,
        runtimeBinding,
        ::showForm,
    )

    /** Diff review projection; see [DiffSessionUiState]. */
    val diffSessionState: StateFlow<DiffSessionUiState> = runtimeBinding.active.flatMapLatest { active ->
        active?.let(diffSessions::state) ?: flowOf(DiffSessionUiState.Empty)
    }.stateIn(scope, SharingStarted.Eagerly, DiffSessionUiState.Empty)

    // Set by onPromptToken and reset to null by sendPrompt; null means no completion state is
    // shown.
    internal val mutablePromptToken = MutableStateFlow<PromptCompletableToken?>(null)

    /** Chat screen state; see [ChatUiState]. */
    internal val uiState: StateFlow<ChatUiState> = runtimeBinding.active.flatMapLatest { active ->
        val chat = active?.chat ?: emptyChat
        // flatMapLatest cancels this combine on every active switch and builds a new one over the
        // new chat's projection. Any emission from the draft, projection, token, send access or
        // backend-bar inputs recomputes the whole ChatUiState. The inputs are paired first, and
        // the lambda destructures the Pair. activeChat is null when no runtime is active.
        combine(
            combine(chat.projection, draftStore.editorContent, ::Pair),
            active.pendingInteractions(),
            active?.permissionMode ?: runtimeBinding.inactivePermissionMode,
            backendBarInput(),
            combine(
                mutablePromptToken.flatMapLatest { token ->
                    completionFor(token, ChatViewModelCommandsFlow(chat.projection).distinctUntilChanged()) { query ->
                        suggestionsFor(query, mentionCandidates)
                    }
                },
                sendAccess.status,
                ::PromptAndAccessInput,
            ),
        ) { (projection, shown), pending, mode, backendBar, input ->
            chatUiState(
                active?.let(::activeChatInput),
                projection,
                shown,
                pending.permissions,
                mode ?: runtimeBinding.inactivePermissionMode.value,
                backendBar,
                toolPathResolver,
                input.completion,
                pending.elicitations,
                pending.answers,
                input.access,
            )
        }
    }.stateIn(scope, SharingStarted.Eagerly, ChatUiState.empty)

    /** The running backend-definition reload, if any. */
    private var backendsRefresh: Job? = null

    /** Control telemetry, resolved through [runtimeBinding] at report time. */
    private val controlTelemetry: ControlTelemetry = controlTelemetry(telemetry) { runtimeBinding }

    // Sets the selected backend before the collectors below start, so backendBarInput sees a
    // selected id from its first emission.
    init {
        // Start on the backend a new chat would use.
        runtimeBinding.selectBackend(selection.newChatBackend())
        // Called once, here; nothing else in this view model calls it again.
        selection.observeConnectionState()

        // Each newly active runtime starts its diff-session edit sync, and the selection follows
        // its backend; send access reaches the chat through uiState.
        scope.launch {
            runtimeBinding.active.collect { current ->
                if (current != null) {
                    diffSessions.startEditSync(current)
                    selection.follow(current.configuration.backendId)
                }
            }
        }

        // Catalog changes reconcile the draft's backend against the available descriptors.
        scope.launch {
            combine(catalog, managedAgent, ::Pair)
                .collect { (snapshot, _) ->
                    // Skipped after dispose, because the collector can still receive a value
                    // that was emitted before scope cancellation takes effect.
                    if (snapshot is BackendCatalog.Available && !disposed.get()) {
                        sessions.reconcileDraftBackend(snapshot.descriptors)
                    }
                }
        }

        // Reports which controls are currently offered.
        reportControlOffers(
            scope,
            chatActive = runtimeBinding.active.map { it != null },
            exportingDiagnostics = exportingDiagnostics,
            pendingChanges = diffSessionState.map { it.files.isNotEmpty() },
            queueHeld = uiState.map { it.prompt.phase == PromptPhase.Held },
            queuedMessages = uiState.map { it.queue.items.isNotEmpty() },
            telemetry = controlTelemetry,
        )
    }

    // Builds a fresh combined flow on each call; uiState calls it once per active switch, so each
    // active chat gets its own subscription to these five inputs.
    internal fun backendBarInput(): Flow<BackendBarInput> = combine(
        catalog,
        connectedBackendIds,
        selection.connectionState,
        runtimeBinding.selectedBackendId,
        agents,
    ) { catalog, connectedBackendIds, connectionState, selectedId, agents ->
        BackendBarInput(catalog.descriptors, (catalog as? BackendCatalog.Unavailable)?.failure?.detail, connectedBackendIds, connectionState, selectedId, agents)
    }

    // Reads the runtime configuration at each uiState recompute, so the bar reflects the
    // configuration current at that moment.
    internal fun activeChatInput(runtime: ChatRuntime): ActiveChatInput =
        ActiveChatInput(
            runtime.configuration.chatId.value,
            runtime.configuration.backendId,
            runtime.configuration.cwd,
        )

    // Reloads backend definitions in the background, keeping at most one reload job live at a
    // time.
    private fun refreshBackends() {
        // Cancels any reload still running, so pressing refresh twice quickly leaves only the
        // second job live.
        backendsRefresh?.cancel()
        // The job is kept so that the next call can cancel it.
        backendsRefresh = scope.launch {
            // Checked inside the coroutine because it may start after dispose has begun.
            if (disposed.get()) return@launch
            // The reloaded catalog reaches the screen through selection.catalog, not through this
            // call.
            backendService.reloadDefinitions()
        }
    }

    /** Entry point for every chat action. */
    fun dispatch(action: ChatAction) {
        // Sends are dropped while sending isn't allowed.
        if (action is ChatAction.Send && !sendAllowed()) return
        // Computed before recording; for a Send it reads the prompt phase from the current uiState
        // snapshot.
        val control = reportedControl(action)
        // A Send refused by the access check above is never recorded. Recording happens before the
        // disposed check, so an action arriving after dispose is recorded but not handled. mapTo a
        // LinkedHashSet keeps first-seen order and drops repeats: kinds file, file, image become
        // {file, image}.
        recordInteraction(
            control = control,
            kind = action.kind,
            chatOpening = action.chatOpening?.value,
            mentionKinds = action.mentionKinds?.mapTo(LinkedHashSet()) { it.reported },
        )
        if (disposed.get()) {
            return
        }
        when (action) {
            is ChatAction.Send -> send(action.text, action.mentions)

            // Does nothing when no runtime is active.
            ChatAction.Cancel -> active()?.chat?.cancel()

            is ChatAction.CancelSubagent -> cancelBackgroundWork(
                BackgroundWorkKey.Subagent(SubagentRunKey.Session(action.runId)),
            )

            is ChatAction.StopAsyncTask -> cancelBackgroundWork(BackgroundWorkKey.AsyncTask(action.taskId))

            is ChatAction.StopWorkflow -> cancelBackgroundWork(
                BackgroundWorkKey.Workflow(action.runKey),
            )

            // openNewChat suspends, so it is launched here, and dispatch returns before the new
            // chat exists.
            ChatAction.NewChat -> {
                scope.launch { openNewChat() }
            }

            // Gated by send access like Send, since a retry sends the turn again.
            ChatAction.RetryNow -> active()?.chat?.let { if (sendAllowed()) it.retryNow() }
            // Not gated by send access: stopping a retry is always allowed when a chat is active.
            ChatAction.StopAutoretry -> active()?.chat?.stopAutoretry()
            // Resuming the queue sends messages, so it uses the same access gate as Send.
            ChatAction.ContinueQueue -> active()?.chat?.let {
                if (sendAllowed()) it.resumeQueue()
            }

            is ChatAction.RemoveQueuedMessage -> active()?.chat?.removeQueued(action.id)
            // Acts on the active chat's queue only; nothing is done without an active runtime.
            ChatAction.ClearQueue -> active()?.chat?.clearQueue()
            // diffSessions.of returns null when no runtime is active or it has no diff session,
            // and then nothing happens.
            ChatAction.AcceptAllChanges -> diffSessions.of(active())?.acceptAll()

            // Same null handling as AcceptAllChanges.
            ChatAction.RevertAllChanges -> diffSessions.of(active())?.revertAll()

            // The export controller reads the active chat through the runtime binding it was
            // given.
            ChatAction.ExportActiveChat -> export.exportActiveChat()

            // Only emits the effect; the platform side collecting effects does the export.
            ChatAction.ExportDebugInfo -> feedback.emit(WorkspaceEffect.ExportDebugInfo)

            // As with ExportDebugInfo, the replay itself happens where effects are collected.
            ChatAction.ReplayJournal -> feedback.emit(WorkspaceEffect.ReplayJournal)

            // The dump arrives already serialized; it is only handed on.
            is ChatAction.SaveChatDump -> feedback.emit(
                WorkspaceEffect.SaveChatDump(action.dump),
            )

            is ChatAction.CopyMessage -> copyToClipboard(action.text)

            is ChatAction.EditMessage -> active()?.chat?.beginEdit(action.messageKey)

            // Goes through cancelEditMessage, which only cancels when an edit is in progress.
            ChatAction.CancelEditMessage -> cancelEditMessage()

            is ChatAction.CopyTurn -> copyToClipboard(action.text)

            is ChatAction.CopyCode -> copyToClipboard(action.code)

            is ChatAction.CopyLink -> copyToClipboard(action.url)

            is ChatAction.AskAboutSelection -> askAboutSelection(action.text)

            is ChatAction.CopyImage -> feedback.emit(
                WorkspaceEffect.CopyImage(action.source),
            )

            is ChatAction.OpenImage -> feedback.emit(
                WorkspaceEffect.OpenImage(action.source),
            )

            is ChatAction.SaveImage -> feedback.emit(
                WorkspaceEffect.SaveImage(action.source),
            )

            is ChatAction.OpenLink -> feedback.emit(WorkspaceEffect.OpenLink(action.url))

            is ChatAction.OpenToolPath -> openToolPath(action.target)

            is ChatAction.OpenChangedFile -> openPath(action.path)

            is ChatAction.ShowToolDiff -> feedback.emit(WorkspaceEffect.ShowDiff(action.comparisons))

            is ChatAction.ShowChangedFileDiff -> showChangedFileDiff(action.path)

            is ChatAction.OpenMention -> openMention(action.mention)

            // This arm and the two after it do no work here; each only asks the platform to open a
            // screen.
            ChatAction.AddBackend -> feedback.emit(WorkspaceEffect.OpenBackendConfig)

            ChatAction.OpenAgents -> feedback.emit(WorkspaceEffect.OpenAgents)

            ChatAction.OpenSettings -> feedback.emit(WorkspaceEffect.OpenSettings)

            // Needs an active runtime with a managed session that has a native config; when
            // providerAddForm returns null, no form is shown.
            ChatAction.AddProvider -> active()?.managedSession?.nativeConfig?.let { config ->
                config.providerAddForm(scope)?.let(::showForm)
            }

            // Goes through refreshBackends, so an earlier reload that is still running is
            // cancelled first.
            ChatAction.RefreshBackends -> refreshBackends()

            is ChatAction.SelectBackend -> sessions.selectBackend(action.id)

            // Reads the backends list from the current uiState snapshot; when setUpEffect returns
            // null, nothing is emitted.
            ChatAction.SetUpBackend -> uiState.value.backends.setUpEffect()
                ?.let(feedback::emit)

            is ChatAction.SelectModel -> selection.selectModel(action.modelId)

            is ChatAction.SelectThinkingLevel -> {
                selection.selectThinkingLevel(action.levelId)
            }

            is ChatAction.SelectMode -> selection.selectMode(action.modeId)
            is ChatAction.SelectPermissionMode -> sessions.selectPermissionMode(action.mode)
            is ChatAction.AnswerPermission ->
                active()?.answerPermission(action.toolCallId, action.optionId)

            is ChatAction.AnswerElicitation ->
                answerElicitation(action.requestId, action.picks)

            is ChatAction.SelectQuestionOption,
            ChatAction.StartQuestionText,
            ChatAction.SubmitQuestionText,
            is ChatAction.MoveQuestionPage,
            ChatAction.SubmitQuestions,
            ChatAction.SkipQuestions,
                -> active()?.answerQuestions(action)

            is ChatAction.FocusChat -> sessions.focusChat(action.chatId)

            is ChatAction.AttachRange -> attachRange(action.mention)

            is AgentContextAction -> agentContext.dispatch(action)

            is ChatAction.EditModels -> modelEdit.change(action.change)

            // modelEdit shows its forms through showForm, which this view model passed in at
            // construction.
            ChatAction.AddModel -> modelEdit.addModel()

            // No view-model handling for these.
            ChatAction.PromptAddMenu,
            ChatAction.AddContext,
            ChatAction.AddFile,
            is ChatAction.DropAttachment,
            is ChatAction.PasteAttachment,
            is ChatAction.CompleteMention,
            ChatAction.CompleteCommand,
            -> Unit
        }
    }

    /** The action's control name; a send reports the prompt phase it was pressed under. */
    private fun reportedControl(action: ChatAction): String =
        when (action) {
            is ChatAction.Send -> ChatAction.Send.readingUnder(uiState.value.prompt.phase)

            else -> action.control
        }

    /** Records a diagnostic control interaction that never enters [dispatch]. */
    @RecordingOutsideDispatch
    fun recordControlInteraction(control: String) {
        // chatOpening and mentionKinds stay null, because no ChatAction is available here.
        recordInteraction(control = control, kind = OccurrenceKind.USER_ACTION)
    }

    /** Records that the action's control was offered to the user. */
    @RecordingOutsideDispatch
    fun recordControlOffer(action: ChatAction) {
        // Records an offer, not an interaction: interacted is never called here.
        controlTelemetry.offered(
            action.control,
            action.chatOpening?.value,
        )
    }

    /** The one record spelling, behind every caller-specific public door. */
    private fun recordInteraction(
        control: String,
        kind: OccurrenceKind,
        chatOpening: String? = null,
        mentionKinds: Set<String>? = null,
    ) = controlTelemetry.interacted(
        control = control,
        kind = kind,
        chatOpening = chatOpening,
        mentionKinds = mentionKinds,
    )

    // A snapshot of the binding at call time; two calls in one method can see different runtimes
    // if the active chat switches in between.
    private fun active(): ChatRuntime? = runtimeBinding.active.value

    // Queues the mention for the composer, then asks the platform to reveal the chat place.
    private fun attachRange(mention: MessageMention) {
        // The mention is queued before the reveal effect is emitted, so the composer receives it
        // in the same order as the reveal request.
        mentionInsertChannel.trySend(mention)
        // The reveal brings the composer into view, where the queued mention is inserted.
        feedback.emit(WorkspaceEffect.RevealPlace)
    }

    // The quote path of attachRange: the composer receives text instead of a mention.
    private fun askAboutSelection(text: String) {
        // Each call appends once; identical quotes are not merged.
        quoteAppendChannel.trySend(text)
        feedback.emit(WorkspaceEffect.RevealPlace)
    }

    // Every copy action funnels through here, so the clipboard write is done by the effect
    // collector.
    private fun copyToClipboard(text: String) {
        feedback.emit(WorkspaceEffect.CopyToClipboard(text))
    }

    // Shows one file's diff from the active chat's diff session.
    private fun showChangedFileDiff(path: Path) {
        // Returns quietly when there is no active runtime, no diff session, or no comparison for
        // the path.
        val comparison = diffSessions.of(active())?.comparisonOf(path) ?: return
        // ShowDiff takes a list, so the single comparison is wrapped.
        feedback.emit(WorkspaceEffect.ShowDiff(listOf(comparison)))
    }

    /** Shows a settings form. */
    internal fun showForm(form: SettingsForm) {
        // Also handed to agentContext and modelEdit, so their forms reach the platform through the
        // same feedback channel.
        feedback.emit(WorkspaceEffect.ShowForm(form))
    }

    private fun openToolPath(target: PathTarget) {
        // The target is passed through as is; resolving it is left to the effect collector.
        feedback.emit(WorkspaceEffect.OpenToolPath(target))
    }

    // Also reached from agentContext through the callback passed at construction, which is why it
    // checks disposed itself.
    private fun openPath(path: String, position: LinePosition? = null) {
        if (!disposed.get()) {
            // position is null except for range mentions and agentContext callers.
            feedback.emit(WorkspaceEffect.OpenPath(path, position))
        }
    }

    // Maps each mention kind to an openable path.
    private fun openMention(mention: MessageMention) {
        // Ranges open at their start position; files and directories open without one. Images with
        // a link or inline source open nothing.
        when (mention) {
            is MessageMention.Range -> openPath(mention.uri, mention.start)
            is MessageMention.File -> openPath(mention.uri)
            is MessageMention.Directory -> openPath(mention.uri)
            // Only file-backed images have a path to open.
            is MessageMention.Image -> (mention.source as? ImageSource.File)?.let { openPath(it.path) }
        }
    }

    /**
     * Routes a modal dialog answer to the matching pending request on the
     * active runtime — the elicitation mirror of [dispatch]'s
     * AnswerPermission arm.
     */
    private fun answerElicitation(requestId: String, picks: Map<String, ElicitationPick>) {
        // Does nothing when no runtime is active.
        active()?.answerElicitation(requestId, picks)
    }

    private fun cancelBackgroundWork(key: BackgroundWorkKey) {
        // Also the target of the three cancel arms in dispatch, each building a different
        // BackgroundWorkKey.
        active()?.cancelBackgroundWork(key)
    }

    // Cancels an in-progress message edit on the active chat.
    private fun cancelEditMessage() {
        // Returns when no runtime is active.
        val chat = active()?.chat ?: return
        // The isEditing check makes this a no-op outside an edit.
        if (chat.isEditing()) chat.cancelEdit()
    }

    // Decided wholly by the selection controller.
    fun isBackendSelectable(id: String): Boolean = selection.isSelectable(id)

    // Connects through the session controller.
    internal fun connect() {
        // Ignored after dispose.
        if (disposed.get()) return
        // The rest of the connection work is left to the session controller.
        sessions.connect()
    }

    // Unlike the other session entry points, there is no disposed check here; the call goes
    // straight to sessions.
    suspend fun connectHere(backendId: String, restoreRememberedModel: Boolean): ManagedChatSession? =
        sessions.connectHere(backendId, restoreRememberedModel)

    /** Connects only when the given backend, if any, is installed. */
    fun connectIfInstalled(productBackendId: String? = null) {
        // Ignored after dispose.
        if (disposed.get()) return
        // The installed check is left to the session controller.
        sessions.connectIfInstalled(productBackendId)
    }

    /** Drops this window's backend link. */
    fun disconnect() {
        // Ignored after dispose.
        if (disposed.get()) return
        // The link is dropped by the session controller.
        sessions.disconnect()
    }

    /** Fresh draft on the current backend. Platform callers launch it. */
    internal suspend fun openNewChat() {
        // dispatch launches this for NewChat; the disposed check covers launches that start after
        // dispose.
        if (disposed.get()) return
        // The new chat is opened by the session controller.
        sessions.openNewChat()
    }

    /** Open a recorded session in a replay runtime. */
    fun openReplay(session: ChatSession, origin: JournalOrigin = JournalOrigin.Unknown) {
        // Ignored after dispose.
        if (disposed.get()) return
        // The replay runtime is opened by the session controller.
        sessions.openReplay(session, origin)
    }

    /** Every keystroke lands here; the generation makes ordering explicit. */
    fun onDraftChange(draft: Prompt?, generation: EditorGeneration) {
        // Keystrokes after dispose are dropped.
        if (disposed.get()) return
        // The generation is passed through unchanged, so ordering is decided by draftStore.
        draftStore.dispatch(DraftCommand.FromEditor.TypePrompt(draft, generation))
    }

    /**
     * A question free-text edit landed in the composer for the current page.
     * Forwarded into runtime-owned question state.
     */
    fun onQuestionTextChange(text: String) {
        // Ignored after dispose.
        if (disposed.get()) return
        // Dropped when no runtime is active.
        active()?.editQuestionText(text)
    }

    /** Tracks the composer token that prompt completion works on. */
    fun onPromptToken(token: PromptCompletableToken?) {
        // Token changes after dispose are ignored; uiState maps the token to completion state
        // against mentionCandidates.
        if (!disposed.get()) {
            // Assigning an equal token does not emit again, because StateFlow skips equal values.
            mutablePromptToken.value = token
        }
    }

    /** Builds a prompt from text and mentions and sends it. */
    private fun send(
        text: String,
        mentions: List<MessageMention> = emptyList(),
    ) {
        // When Prompt.of returns null, nothing is sent. The text segment always comes first, then
        // one mention segment per mention in list order: text "fix" with a file mention of uri
        // a.kt gives [Text("fix"), Mention("a.kt", mention)].
        sendPrompt(
            Prompt.of(buildList {
                // The text is always added, even when it is empty.
                add(PromptSegment.Text(text))
                // Each mention's visible text comes from mentionText.
                mentions.forEach { mention ->
                    add(PromptSegment.Mention(mention.mentionText(), mention))
                }
            }) ?: return,
        )
    }

    // The visible text of a mention segment: the uri for files, directories and ranges, the path
    // or uri for images, and the display name for inline images, which have neither.
    private fun MessageMention.mentionText(): String = when (this) {
        is MessageMention.File -> uri
        is MessageMention.Directory -> uri
        is MessageMention.Range -> uri
        is MessageMention.Image -> when (val source = source) {
            is ImageSource.File -> source.path
            is ImageSource.Link -> source.uri
            is ImageSource.Inline -> mentionDisplayName(this)
        }
    }

    // Public path that bypasses dispatch: it applies the same access check, records the send under
    // the current prompt phase, then sends.
    fun send(prompt: Prompt) {
        // A refused send is neither recorded nor sent.
        if (!sendAllowed()) return
        // Recorded under the prompt phase read from the current uiState, as reportedControl does
        // for dispatch.
        recordInteraction(
            control = ChatAction.Send.readingUnder(uiState.value.prompt.phase),
            kind = OccurrenceKind.USER_ACTION,
        )
        // sendPrompt repeats the disposed and access checks.
        sendPrompt(prompt)
    }

    // Sends to the active chat if one can take the prompt; otherwise starts a new session on the
    // selected backend.
    private fun sendPrompt(prompt: Prompt) {
        // Both send entry points end here, so this check guards each of them.
        if (disposed.get() || !sendAllowed()) return
        // Any pending completion token is dropped once a prompt is sent.
        mutablePromptToken.value = null
        // A runtime for which releaseDraftOutsideChatDirectory returns true counts as absent, and
        // the new-session path below is taken instead.
        val current = active()?.takeIf { !sessions.releaseDraftOutsideChatDirectory(it) }
        // With a usable runtime, the prompt goes to its chat and the new-session path is skipped.
        if (current != null) {
            // Edit mode decides whether the prompt replaces an existing message or is sent as a
            // new one.
            if (current.chat.isEditing()) {
                // A submission mid-edit replaces the message being edited.
                scope.launch { current.chat.commitEditAndSend(prompt) }
            } else {
                // Read before send, so it reflects whether the chat accepted messages before this
                // prompt changed its projection.
                val accepted = current.chat.projection.value.acceptsMessages
                // Sent directly to the existing chat; the new-session path below uses enqueue
                // instead.
                current.chat.send(prompt)
                // The permission mode is remembered only if the chat was accepting messages before
                // this send.
                sessions.rememberPermissionModeIf(current, accepted)
            }
            // Ends here so the new-session path below is never taken for an existing runtime.
            return
        }
        // A backend that still needs setup can't start a chat.
        if (runtimeBinding.selectedBackendId.value?.let(selection::needsSetup) == true) {
            // Shown on emptyChat, and the draft is left intact because ClearAfterSend has not been
            // dispatched yet.
            emptyChat.showSafeError(ErrorUiState(UiText.Resource("chat.title.setUpFirst")))
            // Nothing is launched when the selected backend needs setup.
            return
        }
        // Cleared before the session request, so the composer empties whatever that request
        // returns.
        draftStore.dispatch(DraftCommand.FromSend.ClearAfterSend)
        // Launched because requesting a session suspends; sendPrompt returns before the session
        // exists.
        scope.launch {
            // Everything that can fail while starting the session is inside this try.
            try {
                // selectedBackend throws when no backend is selected; that throw is caught below
                // and shown as a start failure.
                val started = sessions.requestAndBindChatSession(selectedBackend())
                    ?: return@launch  // no runtime was bound: the attempt is dropped
                // The new session receives the prompt through enqueue, whose outcome decides what
                // is remembered.
                val outcome = started.chat.enqueue(prompt)
                // The permission mode is remembered only when the turn was not rejected.
                sessions.rememberPermissionModeIf(started, outcome !is SendOutcome.Rejected)
            } catch (cause: Throwable) {
                if (cause is CancellationException) throw cause
                // Logged with its cause, then reported to the user.
                logger.warn(cause) { "Starting a new chat session failed" }
                // Shown on whichever chat is displayed now.
                feedback.displayedChat().showSafeError(
                    ErrorUiState(UiText.Resource("chat.title.startFailed")),
                )
            }
        }
    }

    // Only Allowed permits sending; every other status blocks it.
    private fun sendAllowed(): Boolean = sendAccess.status.value == SendAccessStatus.Allowed

    // Decided wholly by the export controller.
    fun canExportChat(): Boolean = export.canExportChat()

    /** Show a failure in the feedback column. */
    fun showError(message: UiText) {
        // Errors shown here go to the feedback column, not to a specific chat.
        feedback.showError(message)
    }

    /** On-demand diagnostics export. */
    fun exportDiagnostics(target: Path, onSaved: (Path) -> Unit, onFailure: () -> Unit) {
        // The callbacks are handed on unchanged; export reports through exportingDiagnostics while
        // it runs.
        export.exportDiagnostics(target, onSaved, onFailure)
    }

    // Throws IllegalStateException when no backend is selected; its only caller runs it inside a
    // try.
    private fun selectedBackend(): String = runtimeBinding.selectedBackendId.value
        ?: error("No backend backend selected")

    /** Idempotent teardown of the binding, diff sessions, channels and scope. */
    fun dispose() {
        // compareAndSet lets only the first caller proceed, even when two threads call dispose at
        // the same time.
        if (!disposed.compareAndSet(false, true)) return
        // The runtime binding is disposed first.
        runtimeBinding.dispose()
        // Releases the comparison models that diffSessions owns.
        diffSessions.dispose()
        // Closes the feedback channels behind effects.
        feedback.close()
        // Closing ends mentionInserts for its collectors, and later trySend calls fail without
        // throwing.
        mentionInsertChannel.close()
        // Same as the mention channel: quoteAppends completes, and later appends are dropped.
        quoteAppendChannel.close()
        // Cancelled last, which stops the init collectors, the stateIn flows and any pending
        // reload or send coroutine.
        scope.cancel()
    }

    /** Whether the view model's scope is still active. */
    internal fun isActive(): Boolean = scope.coroutineContext[Job]?.isActive == true

    // Pairs the completion state with the send-access status so uiState's outer combine takes one
    // value for both.
    internal data class PromptAndAccessInput(
        val completion: PromptCompletionUiState?,
        val access: SendAccessStatus,
    )
}
