/*
 * Keeps track of which backend a chat uses, and persists the user's backend, model and
 * thinking-level choices. Backend choices go through the runtime binding and are saved in the
 * preference store. Model, thinking-level and mode choices go to the active runtime's chat. The
 * runtime binding and the backend catalog decide whether a backend is configured, ready or needs
 * setup. connectionState follows the selected backend's instance state, and observeConnectionState
 * must run again whenever the selection changes.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.agent.presentation.state.ManagedAgentOffer
import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.frontend.chat.application.usecase.preference.ResolveNewChatBackendUseCase
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.plugin.backend.registry.BackendCatalog
import com.welterex.neo.plugin.backend.registry.BackendDescriptor
import com.welterex.neo.plugin.backend.registry.BackendInstanceState
import com.welterex.neo.plugin.backend.registry.BackendReadiness
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.backend.registry.descriptors
import com.welterex.neo.plugin.engine.api.model.AgentModeId
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.plugin.engine.api.model.ThinkingLevelId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 配置选择生命周期与模型/思考级别/模式选择。 */
internal class ChatConfigSelection(
    private val cs: CoroutineScope,
    private val backendService: BackendRegistry,
    private val runtimeBinding: ChatRuntimeBinding,
    private val preferences: ChatPreferenceStore,
    private val resolveNewChatBackend: ResolveNewChatBackendUseCase,
    private val managedAgent: StateFlow<ManagedAgentOffer?>,
) {
    /**
     * Starts as Disconnected and is only written by observeConnectionState and its collector.
     */
    private val mutableConnectionState =
        MutableStateFlow<BackendInstanceState>(BackendInstanceState.Disconnected)
    val connectionState: StateFlow<BackendInstanceState> = mutableConnectionState.asStateFlow()
    val catalog: StateFlow<BackendCatalog> = backendService.catalog

    /**
     * Holds the collector for the backend currently observed, so that a new selection can cancel
     * the old one.
     */
    private var connectionStateJob: Job? = null

    fun follow(id: String?) {
        // Re-selecting the same id does nothing, so the running observer is not restarted.
        if (runtimeBinding.selectedBackendId.value != id) {
            runtimeBinding.selectBackend(id)
            observeConnectionState()
        }
    }

    /**
     * The choice is saved even when the id is already selected.
     */
    fun chooseBackend(id: String) {
        follow(id)
        preferences.rememberBackend(id)
    }

    /** 仅当当前没有就绪的其他选择时才切换到 [id]；[id] 未配置则返回 false。 */
    fun chooseIfNoUsableSelection(id: String): Boolean {
        if (!isConfigured(id)) return false
        val selected = runtimeBinding.selectedBackendId.value
        // Example: if A is selected and ready, choosing B returns false; if A needs a download, B
        // replaces it.
        if (selected != id && selected != null && isReady(selected)) return false
        if (selected != id) chooseBackend(id)
        return true
    }

    fun newChatBackend(): String? = newChatBackend(catalog.value.descriptors)

    /**
     * The resolver is given the descriptors and the subset of them connected right now; if it
     * resolves nothing, the managed agent's id is used, or null when there is none.
     */
    fun newChatBackend(available: List<BackendDescriptor>): String? =
        resolveNewChatBackend(available, connectedNow(available)) ?: managedAgent.value?.id

    /**
     * True only for the managed agent's id while the catalog has no descriptor for it.
     */
    fun isUnconfiguredManagedAgent(id: String?): Boolean = id != null && id == managedAgent.value?.id && !isConfigured(id)

    fun isSelectable(id: String): Boolean = isConfigured(id) || isUnconfiguredManagedAgent(id)

    fun needsSetup(backendId: String): Boolean =
        needsDownload(backendId) || isUnconfiguredManagedAgent(backendId)

    fun isConfigured(id: String): Boolean = catalog.value.descriptors.any { it.id == id }

    /**
     * With no selection this is false, since no descriptor id is null and a null id is never the
     * managed agent.
     */
    fun isSelectedAvailable(available: List<BackendDescriptor>): Boolean {
        val selected = runtimeBinding.selectedBackendId.value
        return available.any { it.id == selected } || isUnconfiguredManagedAgent(selected)
    }

    fun needsDownload(backendId: String): Boolean = descriptor(backendId)?.readiness == BackendReadiness.DOWNLOAD_REQUIRED

    fun isReady(backendId: String): Boolean = descriptor(backendId)?.readiness == BackendReadiness.READY

    /** 配置展示名，缺省用配置 ID。 */
    fun displayName(backendId: String): String = descriptor(backendId)?.displayName ?: backendId

    fun selectModel(modelId: ModelId) {
        val active = runtimeBinding.active.value ?: return
        // The model is remembered only when the chat accepts it, and it is stored under the
        // runtime's own backend id.
        if (active.chat.selectModel(modelId)) preferences.rememberModel(active.configuration.backendId, modelId)
    }

    fun selectThinkingLevel(levelId: ThinkingLevelId) {
        val active = runtimeBinding.active.value ?: return
        if (active.chat.selectThinkingLevel(levelId)) {
            preferences.rememberThinkingLevel(active.configuration.backendId, levelId)
        }
    }

    /** 对当前运行时下发运行模式切换；无活动运行时则忽略。 */
    fun selectMode(modeId: AgentModeId) {
        runtimeBinding.active.value?.chat?.selectMode(modeId)
    }

    fun observeConnectionState() {
        // Cancelling first leaves at most one collector writing mutableConnectionState.
        connectionStateJob?.cancel()
        val backendId = runtimeBinding.selectedBackendId.value
        if (backendId == null) {
            mutableConnectionState.value = BackendInstanceState.Disconnected
            return
        }
        // Seeding from the current value gives readers the new backend's state before the
        // coroutine starts collecting.
        mutableConnectionState.value = backendService.instanceState(backendId).value
        connectionStateJob =
            cs.launch {
                backendService.instanceState(backendId).collect { mutableConnectionState.value = it }
            }
    }

    private fun descriptor(backendId: String): BackendDescriptor? =
        catalog.value.descriptors.firstOrNull { it.id == backendId }

    /**
     * Filtering into a linked set keeps the catalog's order among the connected ids.
     */
    private fun connectedNow(configured: List<BackendDescriptor>): Set<String> =
        configured
            .map { it.id }
            .filterTo(linkedSetOf()) { backendService.instanceState(it).value is BackendInstanceState.Connected }
}
