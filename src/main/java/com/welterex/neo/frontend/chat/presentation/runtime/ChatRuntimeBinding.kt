/*
 * Keeps at most one ChatRuntime active at a time and keeps the shared DraftStore in step with it.
 * Each activate call builds a runtime that calls back into renew and promote. It tells the store
 * which DraftSlot to show, publishes the runtime in active, starts it, and only then releases the
 * previous runtime's UI. Permission mode and backend choice are stored here while no runtime is
 * active, and an active runtime's own mode takes precedence. Every change to openSessions prunes
 * drafts of closed chats, and dispose must come last because it cancels the binding's own
 * coroutines.
 */
package com.welterex.neo.frontend.chat.presentation.runtime

import com.welterex.neo.frontend.chat.application.service.DraftOwner
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.presentation.draft.DraftCommand
import com.welterex.neo.frontend.chat.presentation.draft.DraftSlot
import com.welterex.neo.frontend.chat.presentation.draft.DraftStore
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.isDraft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Le binding active le runtime d'une seule session a la fois. Lorsqu'une autre
 * session devient active, l'UI du runtime precedent est liberee.
 *
 * Le binding observe la fenetre d'outil visible et le focus IDE pour exposer la
 * session suivie ([watchedChat]).
 */
class ChatRuntimeBinding(
    private val scope: CoroutineScope,
    private val openSessions: StateFlow<List<ManagedChatSession>>,
    private val toolWindowVisible: StateFlow<Boolean>,
    private val ideFocused: StateFlow<Boolean>,
    val draftStore: DraftStore = DraftStore(),
    private val renewDraft: suspend (ChatId, DraftOwner, (ManagedChatSession) -> Unit) -> ManagedChatSession? = { _, _, _ -> null },
    private val preparePrompt: suspend (Prompt) -> Prompt = { it },
    private val defaultPermissionMode: () -> PermissionMode
) {
    // A child Job of the outer scope's job. Dispose cancels it to stop the openSessions collector
    // and the eager watchedChat sharing, without cancelling the outer scope that runtimes are
    // given.
    private val bindingScope = scope + Job(scope.coroutineContext[Job])

    private val mutableActive = MutableStateFlow<ChatRuntime?>(null)
    // Evaluated once at construction. Deactivate resets it by calling defaultPermissionMode again.
    private val mutableInactivePermissionMode = MutableStateFlow(value = defaultPermissionMode())
    private val mutableSelectedBackendId = MutableStateFlow<String?>(null)
    // One buffered slot with DROP_OLDEST means tryEmit never fails, and a burst of requests
    // collapses into one pending signal. With replay 0, requests made while nobody collects are
    // lost.
    private val mutableSessionRefreshRequests = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val active: StateFlow<ChatRuntime?> = mutableActive.asStateFlow()
    val inactivePermissionMode: StateFlow<PermissionMode> = mutableInactivePermissionMode.asStateFlow()

    /**
     * Origine des brouillons que ce binding produit : propre a CE binding. Elle est
     * transmise a [renewDraft] lors du renouvellement d'un brouillon.
     */
    val draftOwner = DraftOwner()

    val selectedBackendId: StateFlow<String?> = mutableSelectedBackendId.asStateFlow()

    /**
     * ChatId du runtime actif lorsque la fenetre d'outil est visible et l'IDE
     * focalise ; null sinon.
     */
    val watchedChat: StateFlow<ChatId?> = combine(
        mutableActive,
        toolWindowVisible,
        ideFocused
    ) { runtime, visible, focused ->
        runtime?.configuration?.chatId?.takeIf { visible && focused }
    }.stateIn(bindingScope, SharingStarted.Eagerly, initialValue = null)

    val sessionRefreshRequests: Flow<Unit> = mutableSessionRefreshRequests.asSharedFlow()

    init {
        bindingScope.launch {
            // A StateFlow emits its current value first, so pruning also runs once right after
            // construction.
            openSessions.collect {
                dropClosed()
            }
        }
    }

    fun selectPermissionMode(mode: PermissionMode) {
        mutableInactivePermissionMode.value = mode
        active.value?.selectPermissionMode(mode)
    }

    fun selectBackend(id: String?) {
        mutableSelectedBackendId.value = id
    }

    // The active runtime's mode wins. The stored inactive mode applies only when no runtime is
    // active.
    fun permissionModeInForce(): PermissionMode =
        active.value?.permissionMode?.value
            ?: mutableInactivePermissionMode.value

    fun requestSessionRefresh() {
        mutableSessionRefreshRequests.tryEmit(Unit)
    }

    fun activeChat(chatId: ChatId): ManagedChatSession? =
        active.value?.takeIf { it.chatId == chatId }?.managedSession

    /**
     * Active et retourne le runtime de la session. Libere l'UI du runtime precedent
     * si une autre session etait active.
     */
    fun activate(managed: ManagedChatSession): ChatRuntime =
        activateAs(managed, DraftSlot.Started(managed.chatId))

    suspend fun activateOpen(managed: ManagedChatSession): ChatRuntime =
        if (managed.session.isDraft()) activateUnstarted(managed) else activate(managed)

    fun activateUnstarted(managed: ManagedChatSession): ChatRuntime =
        activateAs(managed, DraftSlot.Unstarted)

    /**
     * Active la session en mode rejeu ([DraftSlot.Replay]).
     */
    fun activateReplay(managed: ManagedChatSession): ChatRuntime =
        activateAs(managed, DraftSlot.Replay(managed.chatId))

    @Synchronized
    private fun activateAs(managed: ManagedChatSession, slot: DraftSlot): ChatRuntime {
        // Activating the chat that is already active returns the existing runtime unchanged and
        // shows no new slot. For example, activateReplay on the active chat keeps whatever slot it
        // had.
        active.value?.takeIf { it.chatId == managed.chatId }?.let { return it }
        val previous = mutableActive.value
        val runtime = ChatRuntime(
            managedSession = managed,
            scope = scope,
            draftStore = draftStore,
            preparePrompt = preparePrompt,
            renewDraft = { renew(managed.chatId) },
            promoteDraft = { promote(managed.chatId) }
        )
        // The slot is shown and closed drafts are pruned before the new runtime is published and
        // started. The previous UI is released last, once the new runtime is live.
        show(slot)
        mutableActive.value = runtime
        runtime.start()
        previous?.disposeUi()
        return runtime
    }

    private suspend fun renew(chatId: ChatId) {
        try {
            renewDraft(chatId, draftOwner) { renewed ->
                // Ne reactive que si la session renouvelee est toujours active
                if (mutableActive.value?.chatId == chatId) {
                    activateUnstarted(renewed)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops. Any other failure is
            // only logged, and the current runtime stays active.
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "Renewing draft $chatId failed" }
        }
    }

    @Synchronized
    private fun promote(chatId: ChatId) {
        // A promote coming from a runtime that has since been replaced or deactivated is ignored.
        if (mutableActive.value?.chatId != chatId) return
        draftStore.dispatch(DraftCommand.FromBinding.Promote(chatId))
    }

    @Synchronized
    fun deactivate() {
        val previous = mutableActive.value
        // Deactivating forgets any mode picked while nothing was active and falls back to the
        // default.
        mutableInactivePermissionMode.value = defaultPermissionMode()
        mutableActive.value = null
        show(DraftSlot.Unstarted)
        previous?.disposeUi()
    }

    @Synchronized
    fun dispose() {
        // Order matters: the UI is released and all drafts are dropped before the store is
        // detached and the binding's coroutines are cancelled. After that, watchedChat no longer
        // updates.
        active.value?.disposeUi()
        mutableActive.value = null
        draftStore.dispatch(DraftCommand.FromBinding.DropAll)
        draftStore.detach()
        bindingScope.cancel()
    }

    private fun show(slot: DraftSlot) {
        draftStore.dispatch(DraftCommand.FromBinding.Show(slot))
        // Every slot change also prunes drafts of sessions that are no longer open.
        dropClosed()
    }

    @Synchronized
    internal fun dropClosed() {
        // Reached both from the openSessions collector and from show, which already holds this
        // lock; the JVM monitor is reentrant on the same thread. The set is rebuilt from the
        // latest openSessions value, so duplicate chat ids collapse and an empty list yields an
        // empty set.
        draftStore.dispatch(
            DraftCommand.FromBinding.DropClosed(
                openSessions.value.mapTo(mutableSetOf()) { it.chatId }
            )
        )
    }
}
