/*
 * Maps chat editor tabs to chat places. Each tab id lazily gets a place with its own child
 * lifetime, registered with the place registry, plus a title flow derived from the tab's saved
 * repository entry. Creating a place starts background jobs that sync focus and title and store
 * the bound session's key and cwd in the repository. A freshly shown place then reopens the saved
 * chat. Move and new-tab requests make a tab with a random id, record its entry, hand the chat to
 * the registry, and only then open the editor tab. A tab-closed event clears both maps,
 * unregisters the place and terminates its lifetime.
 */
package com.welterex.neo.frontend.chat.presentation.tab

import com.welterex.neo.frontend.catalog.application.service.ChatTitleProvider
import com.welterex.neo.frontend.chat.ChatPlace
import com.welterex.neo.frontend.chat.ChatPlaceManager
import com.welterex.neo.frontend.chat.ChatPlaceRequest
import com.welterex.neo.frontend.chat.ChatPlaceSource
import com.welterex.neo.frontend.chat.application.port.BackendDisconnectListener
import com.welterex.neo.frontend.chat.application.usecase.LoadChatUseCase
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.historyEntryKey
import com.welterex.neo.platform.facade.workspace.EditorTabId
import com.welterex.neo.platform.facade.workspace.EditorTabs
import com.welterex.neo.platform.facade.workspace.Lifetime
import com.welterex.neo.platform.facade.workspace.TerminableLifetime
import com.welterex.neo.ui.foundation.text.UiText
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import mu.KotlinLogging

/**
 * Work launched on lifetime.scope stops when the owning lifetime ends, and every tab's lifetime is
 * a child of it.
 */
class ChatTabManager(
    private val lifetime: Lifetime,
    internal val tabs: EditorTabs,
    private val source: ChatPlaceSource,
    internal val registry: ChatPlaceManager,
    internal val repository: ChatTabRepository,
    private val loadChat: LoadChatUseCase,
    private val workingDirectory: Path,
    internal val titles: ChatTitleProvider,
    internal val newChatTitle: () -> String,
    private val disconnectListener: BackendDisconnectListener,
) {
    /**
     * Terminating the lifetime here cancels the sync jobs started in create and any load still
     * running in openChat.
     */
    internal class TabPlace(val id: EditorTabId, val place: ChatPlace, val lifetime: TerminableLifetime)

    private val scope = lifetime.scope
    internal val logger = KotlinLogging.logger {}
    /**
     * ConcurrentHashMap.computeIfAbsent runs the mapping function at most once per absent key, so
     * each tab id gets exactly one place.
     */
    internal val tabPlaces = ConcurrentHashMap<EditorTabId, TabPlace>()
    /**
     * Title flows are cached so repeated calls for one tab share a single StateFlow. An entry can
     * exist here without one in tabPlaces.
     */
    private val tabTitles = ConcurrentHashMap<EditorTabId, StateFlow<String>>()

    init {
        // This collector lives as long as the manager's lifetime and runs forget for every closed
        // tab.
        scope.launch {
            tabs.closed.collect { id ->
                forget(id)
            }
        }
    }

    /**
     * The place for the given chat editor tab. Created lazily when the tab is first shown, its
     * lifetime tied to the tab.
     */
    fun place(id: EditorTabId): ChatPlace {
        // The flag is set only inside the mapping function, so only the call that really creates
        // the place reopens a chat. Tabs made through newTab already exist here and never run
        // openChat.
        var created = false
        val tab = tabPlaces.computeIfAbsent(id) { create(it).also { created = true } }
        if (created) {
            // Freshly created place: open its saved chat in the background, since [openChat] suspends.
            tab.lifetime.scope.launch { openChat(id, tab.place) }
        }
        return tab.place
    }

    fun title(id: EditorTabId): StateFlow<String> =
        tabTitles.computeIfAbsent(id) {
            // If the tab has no entry or no key, the title is newChatTitle(). Once an entry gains
            // a key, flatMapLatest switches to the provider's titles for that key. With
            // WhileSubscribed, the upstream runs only while the title is collected.
            repository.entries.map { entries -> entries[id] }
                .distinctUntilChanged()
                .flatMapLatest { entry ->
                    val key = entry?.key
                    if (key == null) flowOf(null) else titles.labeledTitles(key)
                }
                .map { it ?: newChatTitle() }
                .stateIn(scope, SharingStarted.WhileSubscribed(), newChatTitle())
        }

    fun moveToToolWindow(id: EditorTabId) {
        val place = tabPlaces[id]?.place
        val active = place?.activeChat()
        // Nothing moves when the tab has no place or its place has no bound session.
        if (active == null) {
            logger.info { "Move to tool window skipped: tab ${id.value} has no active chat" }
            return
        }
        logger.info { "Moving chat ${active.chatId} from tab ${id.value} to tool window" }
        scope.launch {
            registry.move(active.chatId, registry.toolWindow)
            // No tabs.close here: the registry asks the emptied tab's place to close, and
            // watchRequests closes the tab.
        }
    }

    /**
     * Moves the active chat of [from] into a new tab. Without an active chat, opens a new chat tab instead.
     */
    fun moveToTab(from: ChatPlace) {
        val active = from.activeChat()
        if (active == null) {
            openNewChatTab()
            logger.info { "Move to tab without an active chat: opening a new chat tab" }
            return
        }
        // newTab returns null only when EditorTabId.parse rejects the UUID text, and the request
        // then ends here.
        val tab = newTab() ?: return
        logger.info { "Moving chat ${active.chatId} to tab ${tab.id.value}" }
        scope.launch {
            // The entry is written first so the new tab's title already follows the chat. The
            // editor tab opens last, after the place holds the chat.
            remember(tab.id, active)
            registry.move(active.chatId, tab.place)
            tabs.open(tab.id)
        }
    }

    /** Opens a fresh chat tab with a random id, next to [near] if given. */
    fun openNewChatTab(near: EditorTabId? = null) {
        val tab = newTab() ?: return
        logger.info { "Opening new chat tab ${tab.id.value} near ${near?.value ?: ""}" }
        scope.launch {
            // The tab is opened before the new chat starts in its place.
            tabs.open(tab.id, near)
            tab.place.viewModel.openNewChat()
        }
    }

    fun openNewChatTabNearFocused() {
        val focused = registry.focusedPlace()
        // Places are compared by identity. When the focused place belongs to no tab, near is null
        // and no neighbour is passed.
        val near = tabPlaces.values.firstOrNull { it.place === focused }
        openNewChatTab(near?.id)
    }

    /**
     * Opens [managed] in a new tab, unless a place already shows it: then that place is revealed
     * instead of duplicating the chat.
     */
    fun openInTab(managed: ManagedChatSession) {
        // The registry already shows this chat somewhere, so it is revealed there instead of
        // opening a duplicate.
        registry.placeOf(managed.chatId)?.let { shown ->
            registry.reveal(shown)
            return
        }
        val tab = newTab() ?: return
        scope.launch {
            remember(tab.id, managed)
            registry.open(managed, tab.place)
            tabs.open(tab.id)
        }
    }

    private fun newTab(): TabPlace? {
        val id = EditorTabId.parse(UUID.randomUUID().toString()) ?: return null
        // A fresh random id is never in the map, so this always creates a place.
        return tabPlaces.computeIfAbsent(id) { create(it) }
    }

    internal fun create(id: EditorTabId): TabPlace {
        logger.info { "Creating chat place for tab ${id.value}" }
        val placeLifetime = lifetime.child(TAB_LIFETIME)
        val placeScope = placeLifetime.scope
        // This tab's UI selection state, handed to the place.
        val selected = tabs.selected(id)
        val place = source.create(selected, disconnectListener, placeLifetime)
        // The place is registered before its sync jobs start.
        registry.register(place)

        val tabPlace = TabPlace(id, place, placeLifetime)
        placeScope.launch { watchSelected(selected, place) } // mark it focused when selected
        placeScope.launch { watchRequests(place, id) } // focus or close the tab when its place asks
        // keeps the entry current (key + workspace)
        placeScope.launch { keepKeyOfStartedChat(tabPlace) }
        return tabPlace
    }

    /**
     * Keeps the entry key + cwd of the tab current, so the tab can reopen the chat and its workspace.
     * The key is derived from the managed session itself ([getHistoryEntryKey]).
     */
    private suspend fun keepKeyOfStartedChat(tab: TabPlace) {
        // Each active binding becomes its managed session, and unbound states are dropped. The
        // configuration comparison means remember writes only when the configuration changes, not
        // on every rebinding to an equal one.
        tab.place.runtimeBinding.active
            .flatMapLatest { flowOf(it?.managedSession) }
            .filterNotNull()
            .distinctUntilChanged { old, new -> old.configuration == new.configuration }
            .collect { remember(tab.id, it) }
    }

    private suspend fun remember(id: EditorTabId, managed: ManagedChatSession) =
        repository.set(id, managed.configuration.historyEntryKey, managed.configuration.cwd)

    /**
     * Opens a chat's backend session when a fresh place is bound. The target is resolved from the repository's tab entry,
     * falling back to [ChatTabKey.keyOf]; without any key the place only connects.
     */
    private suspend fun openChat(id: EditorTabId, place: ChatPlace) {
        // The key comes from the repository entry, else from ChatTabKey.keyOf(id). The cwd comes
        // from the entry, else from workingDirectory. For example, a tab with no entry whose id
        // yields a key loads that session in workingDirectory.
        val entry = repository.entryOf(id)
        val key = entry?.key ?: ChatTabKey.keyOf(id.value)
        if (key == null) {
            place.viewModel.connectIfInstalled()
            return
        }
        try {
            val cwd = entry?.cwd ?: workingDirectory
            loadChat(key.backendId, key.sessionId, cwd)?.also {
                // registry.open returns the place that ends up showing the chat, which may be a
                // different one.
                val shown = registry.open(it, place)
                if (shown !== place) {
                    // Another place already shows this chat, so this tab is of no use: close it.
                    logger.info { "Chat of tab ${id.value} is already shown elsewhere; closing the tab" }
                    place.request(ChatPlaceRequest.Close)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that terminating the tab's lifetime stops the load
            // without showing an error.
            throw e
        } catch (t: Throwable) {
            // Reopening failed; leave the place idle and show an error.
            logger.warn(t) { "Opening the chat of editor tab ${id.value} failed" }
            // For any other failure, the place stays open with an error message.
            place.viewModel.showError(UiText.Resource("tab.loadFailed"))
        }
    }

    /** Clears all per-tab state when a tab closes: its managed place and the title flow (not part of [tabPlaces]). */
    internal suspend fun forget(id: EditorTabId) {
        // The title is removed before the place lookup, so a tab that only ever had its title
        // requested is still cleared.
        tabTitles.remove(id)
        val tab = tabPlaces.remove(id) ?: return
        logger.info { "Forgetting chat place of tab ${id.value}" }
        // The place is unregistered before its lifetime ends, and terminating the lifetime cancels
        // the tab's jobs.
        registry.unregister(tab.place)
        tab.lifetime.terminate()
    }

    /**
     * Reads the binding's current value once, a snapshot that is not observed for changes.
     */
    private fun ChatPlace.activeChat(): ManagedChatSession? =
        runtimeBinding.active.value?.managedSession

    private companion object {
        /** Upper bound on tabs reopenable after their chat closed. */
        const val REOPENABLE_CLOSED_TABS = 50

        /** Name of the per-tab place's lifetime. */
        const val TAB_LIFETIME = "neo-chat-tab"
    }
}
