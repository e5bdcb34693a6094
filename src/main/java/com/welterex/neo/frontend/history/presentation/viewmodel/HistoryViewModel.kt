/*
 * Backs the chat history list. It turns the repository's entries, session overlays, chat statuses,
 * open chats and search state into a single `uiState`, and it turns user actions into repository
 * updates, backend calls or navigation effects. Actions enter through `dispatch`. Long work is
 * launched in `cs`, and its progress is tracked in small sets of keys held in `MutableStateFlow`s.
 * Backend session lists are refreshed when a backend connects, when a chat requests it, or when
 * the user asks. Each refresh also retries deletions that were hidden but not yet confirmed by the
 * backend.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import com.welterex.neo.failure.AcpFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.frontend.agent.domain.model.OfferedAgents
import com.welterex.neo.frontend.catalog.application.usecase.RefreshSessionsUseCase
import com.welterex.neo.frontend.catalog.application.usecase.RenameChatUseCase
import com.welterex.neo.frontend.catalog.domain.model.ChatHistoryEntry
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntry
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryState
import com.welterex.neo.frontend.catalog.domain.model.entryKey
import com.welterex.neo.frontend.catalog.repository.AcpHistoryRepository
import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.chat.ChatPlaceManager
import com.welterex.neo.frontend.chat.application.port.WorkspaceNotificationPort
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.chat.application.service.ChatStatusTracker
import com.welterex.neo.frontend.chat.application.usecase.DeleteChatUseCase
import com.welterex.neo.frontend.chat.application.usecase.LoadChatUseCase
import com.welterex.neo.frontend.chat.domain.model.ChatPlacePreference
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.history.application.port.ChatDirectoryPort
import com.welterex.neo.frontend.history.domain.model.HistoryGrouping
import com.welterex.neo.frontend.history.presentation.action.HistoryAction
import com.welterex.neo.frontend.history.presentation.mapper.historyEntryKey
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryUiState
import com.welterex.neo.frontend.navigation.NavigationEffect
import com.welterex.neo.frontend.telemetry.controlTelemetry
import com.welterex.neo.plugin.backend.registry.BackendDescriptor
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.backend.registry.descriptors
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.telemetry.TelemetryRecorder
import com.welterex.neo.ui.foundation.text.UiText
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging

// View model of the chat history: lists the chats, opens, renames and deletes them, and refreshes the
// session lists of the backends. All of its coroutines run in [cs].
class HistoryViewModel(
    private val cs: CoroutineScope,
    historyRepository: AcpHistoryRepository,
    private val connectedBackendIds: StateFlow<Set<String>>,
    private val backendService: BackendRegistry,
    private val sessionService: ChatSessionService,
    private val cwd: Path,
    private val chatDirectories: ChatDirectoryPort,
    private val grouping: StateFlow<HistoryGrouping>,
    internal val places: ChatPlaceManager,
    notifications: WorkspaceNotificationPort,
    telemetry: TelemetryRecorder,
    offeredAgents: OfferedAgents = OfferedAgents.All,
) {
    /**
     * Overlays hold the per-session hidden records, the custom titles and the collapsed folder
     * set. Deletion, rename and group collapse all write here rather than to the entries
     * themselves.
     */
    private val overlayRepository = historyRepository.overlays

    /**
     * Taken from the tool window place only, so `sessionRefreshRequests` below follows chats bound
     * to that runtime.
     */
    private val runtimeBinding = places.toolWindow.runtimeBinding
    private val loadChat = LoadChatUseCase(sessionService)
    private val refreshSessionsOf =
        RefreshSessionsUseCase(backendService, historyRepository, cwd) { chatDirectories.directories().orEmpty() }
    private val deleteChat = DeleteChatUseCase(sessionService, backendService, notifications)
    private val renameChat = RenameChatUseCase(overlayRepository)
    private val logger = KotlinLogging.logger {}
    /**
     * Set only by `dispose`. Most actions check it before launching work, but coroutines that are
     * already running are not cancelled.
     */
    internal val disposed = AtomicBoolean(false)
    /**
     * With a buffered channel, `emit` can send from non-suspending code. Effects sent before the
     * shell collects `effects` are held until the buffer fills.
     */
    private val effectChannel = Channel<NavigationEffect>(Channel.BUFFERED)

    /**
     * Ids of the backends whose refresh is in flight. `refreshBackend` adds and removes ids, which
     * keeps at most one refresh per backend.
     */
    private val mutableRefreshingBackendIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * The last user-facing error. Each new open or delete action clears it first.
     */
    private val mutableError = MutableStateFlow<UiText?>(null)
    /**
     * Keys of listed chats that are currently being loaded. A second open of the same entry is
     * ignored until loading ends.
     */
    private val loadingEntries = MutableStateFlow<Set<HistoryEntryKey>>(emptySet())
    // Entries whose backend deletion is in flight.
    private val deletingEntries = MutableStateFlow<Set<HistoryEntryKey>>(emptySet())

    // The field updates live, but filtering only follows after the typing pause — the history list must
    // not jump with every keystroke. An empty query settles immediately.
    private val typedQuery = MutableStateFlow("")
    /**
     * The debounce timeout is chosen per value. Typing "a" then "ab" within 500 ms settles only
     * "ab", 500 ms after the last keystroke, while clearing to "" settles at once. Eager sharing
     * gives `toggleGroup` a current `.value` to read.
     */
    private val settledQuery: StateFlow<String> = typedQuery
        .debounce { if (it.isEmpty()) Duration.ZERO else SEARCH_DELAY }
        .stateIn(cs, SharingStarted.Eagerly, "")

    // Folder sections collapsed while a search is active; they are not persisted, and clearing the
    // search forgets them — the manual collapse set is untouched.
    private val searchCollapsed = MutableStateFlow<Set<Path>>(emptySet())
    // Serialises persisted collapse toggles, so each one reads the value the previous one wrote.
    private val collapseToggleLock = Mutex()
    /**
     * With a blank query the persisted set is shown; otherwise the transient search set is shown.
     * Toggling a group therefore changes only the set that is currently visible.
     */
    private val effectiveCollapsed = combine(settledQuery, overlayRepository.collapsed, searchCollapsed) {
            query, persistent, transient -> if (query.isBlank()) persistent else transient
    }

    /** Navigation effects for the shell. */
    val effects: Flow<NavigationEffect> = effectChannel.receiveAsFlow()

    /**
     * The current catalog value seeds the initial value, so backend names resolve even before the
     * first mapped emission.
     */
    private val backends = backendService.catalog
        .map { it.descriptors }
        .stateIn(cs, SharingStarted.Eagerly, backendService.catalog.value.descriptors)

    /**
     * Entries of agents that are not offered are dropped before anything else sees them.
     * `entryOf`, group deletion and `uiState` all work on this filtered list. An entry whose
     * backend id has no descriptor shows the id as its name.
     */
    private val history = combine(historyRepository.entries, backends) { entries, descriptors ->
        historyEntries(entries, descriptors, offeredAgents, this)
    }.stateIn(cs, SharingStarted.Eagerly, emptyList())

    /**
     * True while any backend refresh runs. For example, a refresh of "a" alone makes the set {a}
     * and the flag true.
     */
    val isRefreshing: StateFlow<Boolean> = mutableRefreshingBackendIds
        .map { it.isNotEmpty() }
        .stateIn(cs, SharingStarted.Eagerly, false)

    // Refresh is available while at least one connected backend is not already refreshing.
    val canRefresh: StateFlow<Boolean> = combine(
        connectedBackendIds, mutableRefreshingBackendIds
    ) { connected, refreshing -> connected.any { it !in refreshing } }
        .stateIn(cs, SharingStarted.Eagerly, false)

    /**
     * The chats that `places` reports as watched count as seen, so their notifications are not left
     * unacknowledged. The sessions themselves are supplied in `init`.
     */
    private val statusTracker = ChatStatusTracker(cs, places.watchedChats)
    /**
     * A lambda is passed rather than a binding, so the focused place is looked up when telemetry
     * needs it, not fixed here.
     */
    private val controlTelemetry = controlTelemetry(telemetry) { places.focusedPlace().runtimeBinding }

    /** Single state the shell renders. */
    val uiState: StateFlow<ChatHistoryUiState> = combine(
        combine(
            history,
            overlayRepository.sessions,
            statusTracker.statuses,
            places.openChats,
            loadingEntries,
            { entries, sessions, statuses, open, loading -> combineHistoryUiState(entries, sessions, statuses, open, loading) },
        ),
        combine(isRefreshing, mutableError, ::Pair),
        grouping,
        effectiveCollapsed,
        settledQuery,
        ChatHistoryStateBuilder,
    ).stateIn(cs, SharingStarted.Eagerly, ChatHistoryUiState())

    /**
     * Declared after every property it uses. The collectors started here run in `cs` for the
     * lifetime of the scope.
     */
    init {
        // Chat statuses come from the open chat sessions.
        statusTracker.observe(sessionService.openSessions)
        // The history repository follows which chats are open.
        historyRepository.observeOpenSessions(
            SessionCatalogFlow(sessionService.openSessions)
        )

        // A newly connected backend gets its session list refreshed once.
        cs.launch {
            // Holds the last connected set, so only newly added ids are refreshed. Going from {a}
            // to {a, b} refreshes only b. A backend that disconnects and later reconnects is
            // refreshed again.
            var previous = emptySet<String>()
            connectedBackendIds.collect { connected ->
                (connected - previous).forEach { backendId ->
                    refreshBackend(backendId)
                }
                // Updated after the refreshes are started. `refreshBackend` only launches work, so
                // the collector does not wait for them.
                previous = connected
            }
        }

        // Chats ask for a refresh of their backend's session list.
        cs.launch {
            // Refresh requests go through the same per-backend guard. A request for a backend that
            // is already refreshing is dropped.
            runtimeBinding.sessionRefreshRequests.collect(RefreshTriggerCollector(this@HistoryViewModel))
        }
        // Runs for as long as `cs` does, because the collect in `reportSettledSearches` does not
        // complete by itself.
        cs.launch { reportSettledSearches() }
    }

    // Refreshes the chat directories whenever the history becomes visible.
    fun refreshWorktreesWhenShown(visible: Flow<Boolean>) {
        // Each call starts its own collector, so calling it twice with the same flow refreshes
        // twice per show.
        cs.launch {
            // `distinctUntilChanged` skips repeated "shown" values. Only a change from hidden to
            // shown, or the first true value, triggers a refresh.
            visible.distinctUntilChanged().collect { shown ->
                if (shown) refreshWorktrees()
            }
        }
    }

    // A settled query change counts as one intentional history interaction; sending it per keystroke
    // would turn search typing into telemetry noise.
    private suspend fun reportSettledSearches() {
        // Built only to read its control and kind. Every settled query is reported as the same
        // control, whatever its text.
        val searched = HistoryAction.SearchChanged("")
        // drop(1): the initial emit is no user interaction. A cleared search forgets its transient group
        // collapse state.
        settledQuery.drop(1).distinctUntilChanged().collect { query ->
            if (query.isBlank()) searchCollapsed.value = emptySet()
            // Reports both new queries and clearing the search, because a blank query also passes
            // the collector.
            controlTelemetry.interacted(searched.control, searched.kind)
        }
    }

    /**
     * Single entry point for all history list actions: reports the interaction (searches are reported
     * once settled) and routes the action; popup and confirmation actions need nothing here.
     */
    fun dispatch(action: HistoryAction) {
        // Search keystrokes are excluded here. They are reported once settled, by
        // `reportSettledSearches`.
        if (action !is HistoryAction.SearchChanged) controlTelemetry.interacted(action.control, action.kind)
        when (action) {
            is HistoryAction.OpenChat -> openItem(action.key, preferredTarget())
            is HistoryAction.NewChat -> {
                // Select the start directory, then open the new chat at the preferred place.
                chatDirectories.select(action.cwd)
                // The preference is read only after the directory is selected, and the effect
                // carries no directory. The shell is expected to pick up the selection.
                val target = preferredTarget()
                emit(
                    when (target) {
                        ChatTarget.EDITOR_TAB -> NavigationEffect.OpenNewChatTab
                        ChatTarget.TOOL_WINDOW -> NavigationEffect.OpenNewChatInToolWindow
                    },
                )
            }
            is HistoryAction.SearchChanged -> typedQuery.value = action.query
            // Only the typed value changes here. Filtering and collapse handling wait for
            // `settledQuery`.
            HistoryAction.RefreshSessions -> refresh()
            is HistoryAction.ToggleGroup -> toggleGroup(action.cwd)
            is HistoryAction.RenameChat -> renameItem(action.key, action.title)
            HistoryAction.OpenSettings -> emit(NavigationEffect.OpenSettings)
            // Popup and confirmation actions are handled by the view.
            HistoryAction.OpenPopup,
            HistoryAction.RequestDelete, HistoryAction.RequestRename,
            HistoryAction.CancelDelete, HistoryAction.CancelRename, HistoryAction.RequestDeleteGroup,
            HistoryAction.CancelDeleteGroup -> {}
            is HistoryAction.DeleteChat -> entryOf(action.key)?.let { deleteEntries(listOf(it)) }
            // Deletes every chat that falls into the group of the given directory.
            is HistoryAction.DeleteGroup ->
                deleteEntries(history.value.map { it.entry }.filter { grouping.value.groupOf(it) == action.cwd })
        }
    }

    /** Refreshes the chat directories and the session lists of all connected backends. */
    internal fun refresh() {
        // The disposed check sits here rather than in `refreshBackend`, so connection changes and
        // chat requests can still start refreshes after `dispose`.
        if (disposed.get()) return
        refreshWorktrees()
        // Uses a snapshot of the connected ids. With none connected, only the directories are
        // refreshed.
        connectedBackendIds.value.forEach(::refreshBackend)
    }

    /** Refreshes the chat directories only. */
    internal fun refreshWorktrees() = chatDirectories.refresh()

    private fun toggleGroup(cwd: Path) {
        if (disposed.get()) return
        // While searching, section collapse is a transient view state; the persisted manual collapse set
        // stays untouched.
        if (settledQuery.value.isNotBlank()) {
            // Toggles membership. Collapsing /a and then collapsing it again leaves the transient
            // set empty.
            searchCollapsed.update { if (cwd in it) it - cwd else it + cwd }
            return
        }
        // Reads the persisted set and writes its negation under a lock, so quick toggles apply one
        // after the other.
        cs.launch {
            collapseToggleLock.withLock {
                overlayRepository.setCollapsed(cwd, cwd !in overlayRepository.collapsed.value)
            }
        }
    }

    // Place to open chats in, from the place preference.
    private fun preferredTarget(): ChatTarget = when (places.preferredPlace()) {
        ChatPlacePreference.EDITOR_TAB -> ChatTarget.EDITOR_TAB
        ChatPlacePreference.TOOL_WINDOW -> ChatTarget.TOOL_WINDOW
    }

    /**
     * Keys that no longer match a filtered history entry are ignored silently.
     */
    private fun openItem(key: String, target: ChatTarget) {
        val entry = entryOf(key) ?: return
        openEntry(entry, target)
    }

    /**
     * Both `DeleteChat` and `DeleteGroup` end here. An empty group, or a key that no longer
     * resolves, does nothing.
     */
    private fun deleteEntries(entries: List<HistoryEntry>) {
        if (disposed.get() || entries.isEmpty()) return
        // Fresh error state for this user action — an earlier error has nothing to do with the deletion.
        mutableError.value = null
        cs.launch {
                // Hide the entries first, so a concurrent refresh does not list them again.
                overlayRepository.hide(entries.associate { it.entryKey to it.cwd })
            // Read once, after hiding. A backend that connects during the loop is still treated as
            // offline for this call.
            val connected = connectedBackendIds.value
                entries.forEach { entry ->
                    // Release a live chat from its place, then delete it at a connected backend or
                    // only close it locally.
                    val chatId = (entry.state as? HistoryEntryState.Live)?.chatId
                    // The chat is released from its place before the session is deleted or closed,
                    // so that place no longer holds it.
                    if (chatId != null) places.release(chatId)
                    // An offline backend's entry stays hidden. `deletePendingSessions` deletes it
                    // when that backend is next refreshed, for example when it connects.
                    if (entry.backendId in connected) deleteSession(entry.entryKey, chatId)
                    else chatId?.let { sessionService.close(it) }
            }
                // Each connected backend is refreshed once. Entries of backends a, a and b with
                // only a connected refresh a once.
                entries.map(HistoryEntry::backendId).filter { it in connected }.distinct().forEach(::refreshBackend)
        }
    }

    /** Deletes every session of [backendId] that is still hidden and awaiting its backend deletion. */
    private suspend fun deletePendingSessions(
        backendId: String,
    ) {
        // Hidden records whose deletion already runs are skipped by the guard in `deleteSession`,
        // so a refresh during a delete does not double it.
        overlayRepository.sessions.value
            .filter { (key, record) -> key.backendId == backendId && record.hidden }
            .keys
            .forEach { key -> deleteSession(key, chatId = null) }
    }

    /**
     * Deletes a session at its backend. [deletingEntries] blocks a second deletion of the same session
     * while one is in flight. On success the overlay forgets the session; on failure it shows again.
     */
    private suspend fun deleteSession(
        key: HistoryEntryKey,
        chatId: ChatId?,
    ) {
        // `getAndUpdate` returns the set as it was before the add. If the key was already there,
        // another call owns the deletion. The `finally` below never runs for this early return, so
        // only the owning call removes the key.
        if (key in deletingEntries.getAndUpdate { it + key }) return
            try {
                // Passes the live chat id when there is one. Pending retries pass null because no
                // chat is attached.
                deleteChat(key.backendId, key.sessionId, chatId)
                overlayRepository.remove(key)
            } catch (cause: CancellationException) {
                // Cancellation is rethrown, so a cancelled scope stops the loop in `deleteEntries`
                // instead of unhiding the entry as if the deletion had failed.
                throw cause
            } catch (cause: Throwable) {
                logger.error(cause) { "Deleting session ${key.sessionId} of backend ${key.backendId} failed" }
                // Any other failure makes the entry visible again, and it is not retried
                // automatically. Nothing is shown to the user; the failure is only logged.
                overlayRepository.unhide(key)
            } finally {
                deletingEntries.update { it - key }
            }
    }

    private fun renameItem(key: String, title: String) {
        if (disposed.get()) return
        val entry = entryOf(key) ?: return
        cs.launch { renameChat(entry.backendId, entry.sessionId, title) }
    }

    /**
     * Linear search over the filtered list, comparing the presentation key string.
     */
    private fun entryOf(key: String): HistoryEntry? =
        history.value.firstOrNull { historyEntryKey(it.entry) == key }?.entry

    // Opens a live chat directly, or loads a listed chat first.
    private fun openEntry(entry: HistoryEntry, target: ChatTarget) {
        // Cleared synchronously, so an old message disappears as soon as the user opens something.
        mutableError.value = null
        when (val state = entry.state) {
            is HistoryEntryState.Live -> openLiveChat(state.chatId, target)
            HistoryEntryState.Listed -> loadListed(entry, target)
        }
    }

    private fun openLiveChat(chatId: ChatId, target: ChatTarget) {
        if (disposed.get()) return
        cs.launch {
            try {
                // Prefers the session held by the place where the chat currently sits, and falls
                // back to the session service.
                val session = places.placeOf(chatId)?.runtimeBinding?.activeChat(chatId)
                    ?: sessionService.session(chatId)
                // The chat may have been closed after the list was built. The user then gets the
                // unavailable message instead of an exception.
                if (session == null) {
                    mutableError.value = CHAT_UNAVAILABLE
                    return@launch
                }
                show(session, target) { openLiveChat(this@HistoryViewModel, session) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logger.warn(e) { "Opening chat $chatId failed" }
                mutableError.value = UiText.Resource("history.error.openFailed")
            }
        }
    }

    /**
     * Unlike `deleteSession`, this guard is taken before the launch and released in the
     * coroutine's `finally`.
     */
    private fun loadListed(entry: HistoryEntry, target: ChatTarget) {
        if (disposed.get()) return
        val key = entry.entryKey
        // A second open of the same listed entry while it loads is dropped, whatever target it
        // asked for.
        if (key in loadingEntries.getAndUpdate { it + key }) return
        cs.launch {
            try {
                // The chat is loaded into the directory of its group under the current grouping
                // mode.
                val managed = loadChat(entry.backendId, entry.sessionId, grouping.value.groupOf(entry))
                    ?: return@launch run { mutableError.value = CHAT_UNAVAILABLE }
                mutableError.value = null
                show(managed, target) { openManagedChat(this@HistoryViewModel, managed) }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                logger.warn(t) { "Loading session ${entry.sessionId} of backend ${entry.backendId} failed" }
                // Only a not-found failure removes the overlay record. Every other failure leaves
                // the entry listed so it can be tried again.
                if ((t as? FailureException)?.failure is AcpFailures.ResourceNotFound) {
                    // The session no longer exists at the backend: forget the entry.
                    overlayRepository.remove(key)
                }
                // A `FailureException` adds its failure detail to the message. Any other throwable
                // gets the generic load message.
                mutableError.value = (t as? FailureException)?.let {
                    UiText.Resource("history.error.loadFailedWithReason", listOf(it.failure.detail))
                } ?: UiText.Resource("history.error.loadFailed")
            } finally {
                // Released whether loading succeeds, fails or is cancelled, so the entry becomes
                // clickable again.
                loadingEntries.update { it - key }
            }
        }
    }

    /**
     * The tool window opener is passed in as a suspend lambda, so it runs only when the chat has
     * no place or is already in the tool window.
     */
    private suspend fun show(
        managed: ManagedChatSession,
        target: ChatTarget,
        openInToolWindow: suspend () -> ChatPlace,
    ) {
        when (target) {
            ChatTarget.EDITOR_TAB -> emit(NavigationEffect.OpenInEditorTab(managed))
            ChatTarget.TOOL_WINDOW -> {
                // Looks up where the chat is currently held, or null when no place holds it.
                val current = places.placeOf(managed.chatId)
                // Compares references. A chat in an editor tab is moved to the tool window and
                // revealed there, without reopening it.
                if (current != null && current !== places.toolWindow) {
                    places.move(managed.chatId, places.toolWindow)
                    showIn(places.toolWindow)
                } else {
                    // Reveals whatever place the opener returns.
                    showIn(openInToolWindow())
                }
            }
        }
    }

    // Refreshes the session list of one backend and retries its pending deletions; errors are only logged.
    internal fun refreshBackend(backendId: String) {
        // Only one refresh per backend at a time.
        if (backendId in mutableRefreshingBackendIds.getAndUpdate { it + backendId }) return
        // The id was added synchronously above, so a second call made before this coroutine starts
        // is already blocked.
        cs.launch {
            try {
                // Pending deletions run only after this listing succeeds. If listing throws, they
                // wait for the next refresh.
                refreshSessionsOf(backendId)
                deletePendingSessions(
                    backendId
                )
            } catch (t: Throwable) {
                logger.warn(t) { "Listing sessions of backend $backendId failed" }
            } finally {
                // Clearing the id updates `isRefreshing` and `canRefresh`, and allows the next
                // refresh of this backend.
                mutableRefreshingBackendIds.update { it - backendId }
            }
        }
    }

    /**
     * The reveal always goes through the effect channel. The shell decides how a place is brought
     * to front.
     */
    private fun showIn(place: ChatPlace) = emit(NavigationEffect.RevealPlace(place))

    /**
     * Sends a navigation effect through the effect channel without suspending; an effect the channel
     * does not accept is dropped with a warning.
     */
    private fun emit(effect: NavigationEffect) {
        // `trySend` fails once the buffer is full, and such an effect is lost, not retried.
        val result = effectChannel.trySend(effect)
        if (result.isFailure) logger.warn { "Dropped history effect $effect" }
    }

    /**
     * Does not close the effect channel or cancel `cs`.
     */
    fun dispose() { disposed.set(true) }

    // Display name of the backend, or its id when it is unknown.
    internal fun List<BackendDescriptor>.backendName(id: String): String =
        firstOrNull { it.id == id }?.displayName ?: id

    companion object {
        // Typing pause before a search query settles.
        val SEARCH_DELAY = 500.milliseconds

        /**
         * Shown when neither the chat's place nor the session service has the session.
         */
        private val CHAT_UNAVAILABLE = UiText.Resource("history.error.chatUnavailable")
    }

    /**
     * Mirrors `ChatPlacePreference` one to one, as `preferredTarget` maps it.
     */
    private enum class ChatTarget { EDITOR_TAB, TOOL_WINDOW }
}
