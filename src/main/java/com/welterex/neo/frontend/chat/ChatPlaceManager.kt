/*
 * Keeps the chat places in a list ordered by most recent activation and decides which place shows
 * a given chat. Registering or activating a place moves it to the front. The derived flows
 * (openChats, watchedChats, diffSessions) resubscribe to every place's binding whenever the set of
 * places changes. The open, move and release operations do their lookup and binding changes under
 * one mutex, then reveal or close places after the lock is released. A place left without its chat
 * is closed, except the tool window, which gets a new chat instead.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.domain.model.ChatPlacePreference
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiState
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.plugin.engine.core.ChatId
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the [ChatPlace]s and arbitrates which place shows which chat.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ChatPlaceManager(
    private val scope: CoroutineScope,
    /** The tool window's binding. */
    internal val toolWindowBinding: ChatRuntimeBinding,
    /** The preferred place for chats, the tool window by default. */
    val preferredPlace: () -> ChatPlacePreference = { ChatPlacePreference.TOOL_WINDOW },
) {
    // Keeps the placeOf lookup and the activate or deactivate that follows it atomic with respect
    // to other placement calls; register and activated do not take it.
    private val mutex = Mutex()

    // Order carries meaning: index 0 is the focused place, which focusedPlace and lastFocused
    // read.
    private val mutablePlaces = MutableStateFlow<List<ChatPlace>>(emptyList())

    /** All places, the most recently activated first. */
    val places: StateFlow<List<ChatPlace>> = mutablePlaces.asStateFlow()

    /** The most recently activated place. */
    val lastFocused: Flow<ChatPlace> = mutablePlaces
        .mapNotNull { all -> all.firstOrNull() }

    // Reordering places changes the list but not the set, so distinctUntilChanged stops the flows
    // below from resubscribing on every focus change.
    private val placeSet = mutablePlaces.map(List<ChatPlace>::toSet).distinctUntilChanged()

    // sortedBy on a Boolean puts false first, so the tool window's binding always comes first; the
    // other bindings keep the set's order.
    private val bindings: Flow<List<ChatRuntimeBinding>> = placeSet.map { set ->
        set.toList().sortedBy { it.runtimeBinding !== toolWindowBinding }.map { it.runtimeBinding }
    }

    /** The chats any place shows. */
    val openChats: StateFlow<Set<ChatId>> = bindings
        .flatMapLatest { all ->
            combine(all.map { binding ->
                binding.active.map { it?.chatId }
            }.ifEmpty { listOf(flowOf(null)) }) {
                // With no places, the flowOf(null) source makes combine still emit an empty set
                // rather than nothing.
                it.filterNotNull().toSet()
            }
        }
        .stateIn(scope, SharingStarted.Eagerly, emptySet())

    /** The chats the places' live sessions watch. */
    val watchedChats: StateFlow<Set<ChatId>> = bindings
        .transformLatest { all -> watchedChats(all) }
        .stateIn(scope, SharingStarted.Eagerly, emptySet())

    /** The diff sessions any place shows. */
    val diffSessions: StateFlow<List<DiffSessionUiState>> = placeSet
        .transformLatest { all -> diffSessions(all) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** The tool window's place. */
    val toolWindow: ChatPlace
        get() = places.value.first { it.runtimeBinding === toolWindowBinding }

    /** The most recently activated place. */
    fun focusedPlace(): ChatPlace = places.value.first()

    /** The chats any place, the tool window included, currently shows. */
    fun shownChats(): Set<ChatId> =
        places.value.map { it.runtimeBinding }.plus(toolWindowBinding)
            .mapTo(mutableSetOf()) { it.active.value?.chatId }
            .filterNotNullTo(mutableSetOf())

    /** Activates [place] and asks it to show itself. */
    fun reveal(place: ChatPlace) {
        // activated does nothing for an unregistered place, but the reveal request is sent either
        // way.
        activated(place)
        place.request(ChatPlaceRequest.Reveal)
    }

    /** Reveals the tool window and opens a new chat in it. */
    fun openNewChatInToolWindow() {
        val place = toolWindow
        reveal(place)
        // openNewChat suspends, so it runs in scope; reveal takes effect without waiting for the
        // new chat.
        scope.launch { place.viewModel.openNewChat() }
    }

    // ── Queries ─────────────────────────────────────────────────────────────

    /** The place currently showing the chat [chatId], if any. */
    fun placeOf(chatId: ChatId): ChatPlace? =
        places.value.firstOrNull { it.runtimeBinding.activeChat(chatId) != null }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    fun register(place: ChatPlace) {
        // Removing and then prepending keeps each place once, so registering an existing place
        // only moves it to the front.
        mutablePlaces.update { listOf(place) + (it - place) }
    }

    suspend fun unregister(place: ChatPlace) {
        // The tool window's place is never removed, so the toolWindow getter, which throws
        // NoSuchElementException when no place matches, keeps working.
        if (place.runtimeBinding === toolWindowBinding) return
        mutex.withLock {
            mutablePlaces.update { it - place }
            // Deactivating under the lock keeps this from interleaving with an open or move that
            // is looking up or activating chats.
            place.runtimeBinding.deactivate()
        }
    }

    /** Moves [place] to the front if it is registered. */
    fun activated(place: ChatPlace) {
        mutablePlaces.update { all -> if (place in all) listOf(place) + (all - place) else all }
    }

    // ── Placement ───────────────────────────────────────────────────────────

    /**
     * Shows [managed] in the place that already shows its chat, or else
     * activates it in [target] (default: the tool window), then reveals that
     * place.
     */
    suspend fun open(managed: ManagedChatSession, target: ChatPlace = toolWindow): ChatPlace =
        open(managed, target) { place, session -> place.activateOpen(session) }

    // The activation lambda decides how the session is bound to the target; the public overload
    // passes activateOpen.
    internal suspend fun open(
        managed: ManagedChatSession,
        target: ChatPlace,
        activation: suspend (ChatRuntimeBinding, ManagedChatSession) -> Unit,
    ): ChatPlace {
        val placed = mutex.withLock {
            // A place that already shows the chat wins and the target is ignored, so the same chat
            // is never activated in a second place.
            placeOf(managed.chatId) ?: run {
                // Not shown anywhere: activate it in the target.
                activation(target.runtimeBinding, managed)
                target
            }
        }
        // Focus and reveal happen after the lock is released, whichever place was chosen.
        activated(placed)
        placed.request(ChatPlaceRequest.Reveal)
        return placed
    }

    /**
     * Moves chat [chatId] into [to] under the mutex, then reveals [to] and
     * lets the former place handle being left empty.
     */
    suspend fun move(chatId: ChatId, to: ChatPlace) {
        val leftovers = mutex.withLock {
            val from = placeOf(chatId)
            if (from == null) {
                logger.warn { "Move of chat $chatId skipped: no place shows it" }
                // This return leaves move itself; withLock releases the mutex, and nothing is
                // revealed.
                return
            }
            val session = from.runtimeBinding.activeChat(chatId)
            if (session == null) {
                logger.warn { "Move of chat $chatId skipped: its place has no active chat" }
                return
            }
            // Moving to the same place deactivates nothing and leaves no leftover, but that place
            // is still activated and revealed below.
            if (from === to) return@withLock null

            logger.info { "Moving chat $chatId between places" }
            // The old binding is deactivated before the new one is activated, so the two bindings
            // never hold the chat at the same moment.
            from.runtimeBinding.deactivate()
            to.runtimeBinding.activateOpen(session)
            from
        }
        activated(to)
        to.request(ChatPlaceRequest.Reveal)
        // leaveEmpty runs outside the lock; for the tool window it suspends until the new chat is
        // opened.
        leftovers?.let { leaveEmpty(it) }
    }

    /** Releases chat [chatId] from its place; the tool window keeps its binding active. */
    suspend fun release(chatId: ChatId) {
        logger.info { "Releasing chat $chatId from its place" }
        val freed = mutex.withLock {
            // When the tool window shows the chat, its binding stays active, but the place is
            // still returned, so leaveEmpty opens a fresh chat there.
            placeOf(chatId)?.also { place ->
                if (place.runtimeBinding !== toolWindowBinding) place.runtimeBinding.deactivate()
            }
        }
        // freed is null when no place shows the chat, and then nothing happens.
        freed?.let { leaveEmpty(it) }
    }

    // ── Empty-leftover policy ───────────────────────────────────────────────

    private suspend fun leaveEmpty(place: ChatPlace) {
        // The tool window is never closed; it is given a new chat instead, while any other place
        // is asked to close.
        if (place.runtimeBinding === toolWindowBinding) {
            place.viewModel.openNewChat()
        } else {
            place.request(ChatPlaceRequest.Close)
        }
    }
}

/**
 * A single file-level logger, used by move and release.
 */
private val logger = KotlinLogging.logger {}
