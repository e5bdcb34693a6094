/*
 * Builds the agent context panel's state for whichever runtime is active and sends panel actions
 * to that runtime's managed session. Each runtime-derived flow uses transformLatest on
 * runtimeBinding.active, so switching runtime cancels the old session's subscriptions and
 * subscribes to the new one. The state property merges the selected tab, the three inventory
 * states, the JetBrains MCP row and the config edit state, and it is shared eagerly in cs. The
 * caller must collect keepInventoryLoaded to keep the selected inventory refreshed. Actions read
 * the session active at call time and do nothing when there is no runtime or session.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.application.config.NativeConfigAddForms
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.inventory.ChatInventory
import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.frontend.chat.domain.model.mcp.JetBrainsMcpRow
import com.welterex.neo.frontend.chat.presentation.action.AgentContextAction
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.frontend.chat.presentation.state.AgentContextTab
import com.welterex.neo.frontend.chat.presentation.state.AgentContextUiState
import com.welterex.neo.frontend.chat.presentation.state.ConfigEditUiState
import com.welterex.neo.platform.facade.workspace.SettingsForm
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

internal class AgentContextViewModel(
    private val cs: CoroutineScope,
    private val runtimeBinding: ChatRuntimeBinding,
    private val openFile: (String) -> Unit = {},
    private val showForm: (SettingsForm) -> Unit = {},
) {
    // Starts on MCP. A change here switches the visible tab and also restarts polling in
    // keepInventoryLoaded for the new tab.
    private val selected = MutableStateFlow(AgentContextTab.MCP)
    // Held in a field because both state and jetBrainsMcpRow use it. It must be declared before
    // state, because state's initializer calls jetBrainsMcpRow, which reads this field.
    private val mcp = inventoryState { it.mcpInventory }
    // Eagerly starts collecting at construction and keeps going until cs ends. Subscribers see
    // closed only until the first combined value, and every combined value has its first argument
    // set to true.
    val state: StateFlow<AgentContextUiState> =
        combine(
            selected,
            mcp,
            inventoryState { it.ruleInventory },
            inventoryState { it.skillInventory },
            jetBrainsMcpRow(),
        ) { tab, mcpState, rules, skills, jetBrains ->
            AgentContextUiState(tab, mcpState, rules, skills, jetBrains)
        }.combine(configEditState()) { base, edit -> base.copy(config = edit) }
            .stateIn(cs, SharingStarted.Eagerly, AgentContextUiState.Closed)

    // Keeps the selected tab's inventory loaded for as long as the tab and runtime stay the same.
    suspend fun keepInventoryLoaded() {
        // A new tab or runtime cancels the running collection through transformLatest and starts a
        // new one, which requests the inventory once and then refreshes it quietly on each change.
        combine(selected, runtimeBinding.active, KeepInventoryLoadedPairFunction())
            .transformLatest(KeepInventoryLoadedTransform(this))
            .collect()
    }

    fun dispatch(action: AgentContextAction) {
        when (action) {
            AgentContextAction.Toggle -> Unit
            AgentContextAction.RefreshMcp -> refreshMcp()
            is AgentContextAction.SelectTab -> select(action.tab)
            is AgentContextAction.OpenFile -> openFile(action.path)
            // Session actions follow nullable chains, so each one does nothing when no runtime,
            // session or matching component is present.
            AgentContextAction.SetUpJetBrainsMcp -> runtimeBinding.active.value?.managedSession?.jetBrainsMcp?.setUp()
            is AgentContextAction.ChangeConfig -> runtimeBinding.active.value?.managedSession?.nativeConfig?.change(action.change)
            // The form is shown only when the add forms exist and mcp() returns a form.
            AgentContextAction.AddMcp -> addForms()?.mcp()?.let(showForm)
            is AgentContextAction.AddDocument -> runtimeBinding.active.value?.managedSession?.nativeConfig?.documentAdds?.get(action.domain)?.handle(action.intent)
        }
    }

    private fun addForms(): NativeConfigAddForms? = runtimeBinding.active.value?.managedSession?.nativeConfig?.addForms
    private fun configEditState(): Flow<ConfigEditUiState?> =
        runtimeBinding.active.transformLatest { runtime ->
            val controller = runtime?.managedSession?.nativeConfig
            emitAll(
                if (controller == null) flowOf(null)
                else combine(
                    controller.state,
                    controller.documentAdds
                        .map { (domain, add) -> add.state.map { domain to it } }
                        .let { if (it.isEmpty()) flowOf(emptyMap()) else combine(it) { it.toMap() } },
                ) { edit, documents ->
                    ConfigEditUiState(
                        controller.domains,
                        edit.statuses,
                        edit.requested,
                        edit.removalRefused,
                        documents,
                    )
                },
            )
        }
    // Refreshes both the MCP inventory and the JetBrains MCP server, which together feed the
    // JetBrains row.
    private fun refreshMcp() {
        request(inventoryOf(AgentContextTab.MCP))
        runtimeBinding.active.value?.managedSession?.jetBrainsMcp?.server?.refresh()
    }

    private fun jetBrainsMcpRow(): Flow<JetBrainsMcpRow?> =
        runtimeBinding.active.transformLatest { runtime ->
            val jetBrainsMcp = runtime?.managedSession?.jetBrainsMcp ?: return@transformLatest emit(null)
            emitAll(combine(mcp, jetBrainsMcp.server.status, jetBrainsMcp.status, JetBrainsMcpRowFunction(jetBrainsMcp)))
        }

    private fun select(tab: AgentContextTab) {
        selected.value = tab
        // Requests only while the inventory is still Loading, so it asks for a first load and
        // leaves already loaded tabs alone. It calls request without MINIMUM_REFRESH, unlike
        // polling.
        runtimeBinding.active.value?.managedSession?.let(inventoryOf(tab))?.takeIf { it.state.value == InventoryState.Loading }?.request()
    }

    private fun request(inventory: (ManagedChatSession) -> ChatInventory?) { runtimeBinding.active.value?.managedSession?.let(inventory)?.request(MINIMUM_REFRESH) }
    // Maps a tab to its session inventory. Both polling and tab selection use it, so a new tab
    // needs a branch here.
    internal fun inventoryOf(tab: AgentContextTab): (ManagedChatSession) -> ChatInventory? =
        when (tab) {
            AgentContextTab.MCP -> ManagedChatSession::mcpInventory
            AgentContextTab.RULES -> ManagedChatSession::ruleInventory
            AgentContextTab.SKILLS -> ManagedChatSession::skillInventory
        }

    // Emits Loading while there is no runtime or session, and NotSupported for a session without
    // that inventory (a replay), so such a tab settles instead of checking for ever.
    private fun inventoryState(inventory: (ManagedChatSession) -> ChatInventory?): Flow<InventoryState> =
        runtimeBinding.active.transformLatest { runtime -> emitInventoryState(runtime, inventory) }

    private companion object { val MINIMUM_REFRESH = 1.toDuration(DurationUnit.SECONDS) }
}
