/*
 * Keeps the agent-management screen's state in one MutableStateFlow and derives per-agent
 * availability and rendered cards from it together with the registry catalog. UI calls launch
 * coroutines in the supplied scope that run use cases and fold their results into that state.
 * One-shot navigation and readiness signals leave through a buffered channel. A collector started
 * at construction projects the operation manager's status stream into the state, counting each
 * finished operation once so that a refresh overlapping it keeps the newer managed state. A mutex
 * keeps the managed-agent inspection and the full refresh check from running at the same time.
 */
package com.welterex.neo.frontend.agent.presentation.viewmodel

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.AgentLifecycle
import com.welterex.neo.agent.maintenance.AgentUpdateOutcome
import com.welterex.neo.agent.maintenance.config.AgentConfigRepository
import com.welterex.neo.agent.maintenance.core.AddAgentUseCase
import com.welterex.neo.agent.maintenance.core.AgentCatalog
import com.welterex.neo.agent.maintenance.core.RefreshAgentsUseCase
import com.welterex.neo.agent.maintenance.core.operation.AgentOperationUseCases
import com.welterex.neo.agent.maintenance.core.operation.ManagedAgentOperationManager
import com.welterex.neo.agent.maintenance.operation.AgentOperationKind
import com.welterex.neo.agent.maintenance.operation.AgentOperationStatus
import com.welterex.neo.agent.maintenance.operation.OperationId
import com.welterex.neo.failure.AgentConfigFailures
import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureCategory
import com.welterex.neo.failure.FailureException
import com.welterex.neo.frontend.agent.domain.model.AgentAvailability
import com.welterex.neo.frontend.agent.domain.model.AgentsRefreshStatus
import com.welterex.neo.frontend.agent.domain.model.availability
import com.welterex.neo.frontend.agent.presentation.effect.AgentManagementEffect
import com.welterex.neo.frontend.agent.presentation.mapper.agentCards
import com.welterex.neo.frontend.agent.presentation.state.AgentActionResult
import com.welterex.neo.frontend.agent.presentation.state.AgentListState
import com.welterex.neo.frontend.agent.presentation.state.AgentRowAction
import com.welterex.neo.frontend.agent.presentation.state.BackendOptionUiState
import com.welterex.neo.frontend.agent.presentation.state.ManagedInstallationStatus
import com.welterex.neo.plugin.backend.facade.maintenance.Agent
import com.welterex.neo.plugin.backend.registry.BackendCatalog
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.backend.registry.descriptors
import com.welterex.neo.ui.foundation.text.UiText

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.time.Clock

import kotlinx.collections.immutable.ImmutableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Pure-Kotlin control layer of the agent-management screen. It owns the presentation
 * state and translates UI intent into application-use-case work and operation-status
 * projection.
 *
 * The cards mapping lives in [agentCards]; this class only gathers input and reduces status.
 */
class AgentManagementController(
    private val scope: CoroutineScope, private val catalog: AgentCatalog, private val registry: BackendRegistry,
    private val config: AgentConfigRepository, private val startOperation: AgentOperationUseCases,
    private val operationManager: ManagedAgentOperationManager, private val refreshAgents: RefreshAgentsUseCase,
    private val addAgent: AddAgentUseCase, private val clock: Clock = Clock.System,
) {
    /**
     * Every mutation goes through update, which retries its lambda on contention, so concurrent
     * coroutines never lose each other's copies; lambdas must therefore stay free of side effects.
     */
    private val data = MutableStateFlow(AgentListState(managed = catalog.managed, vendors = catalog.vendors))
    /**
     * With a buffered channel, trySend drops an effect when the buffer is full instead of
     * suspending, while send inside coroutines waits; receiveAsFlow hands each effect to only one
     * collector.
     */
    private val effectChannel = Channel<AgentManagementEffect>(Channel.BUFFERED)
    val effects: Flow<AgentManagementEffect> = effectChannel.receiveAsFlow()
    private val operations = operationManager.status

    // last finished operation already handled; the StateFlow re-delivery of the same
    // terminal value is dropped here.
    private var lastFinished: OperationId? = null
    /**
     * Not reentrant: code already holding this lock must not call inspectManaged, or it would
     * suspend forever.
     */
    private val configSync = Mutex()
    private val managedAgent: Agent = catalog.managed
    /**
     * A null lifecycle disables setUp, refreshAndUpdate and the install and update row actions.
     */
    private val lifecycle: AgentLifecycle? = managedAgent.lifecycle

    // finished operations so far — lets a refresh discard results that overlap one
    private val maintenanceRuns = AtomicInteger()
    // agent ids this controller is currently adding
    private val configuring = ConcurrentHashMap.newKeySet<String>()

    /**
     * The agents and cards flows below start eagerly with initial values computed synchronously,
     * so they hold a value before anyone collects.
     */
    val state: StateFlow<AgentListState> = data.asStateFlow()
    /** Per-agent availability. */
    val agents: StateFlow<List<AgentAvailability>> =
        combine(data, registry.catalog, ::agentsOf)
            .stateIn(scope, SharingStarted.Eagerly, agentsOf(data.value, registry.catalog.value))
    /** Rendered cards, recomputed only when screen state or availability change. */
    val cards: StateFlow<ImmutableList<BackendOptionUiState>> =
        combine(data, agents) { listState, agents -> listState.agentCards(agents) }
            .stateIn(scope, SharingStarted.Eagerly, data.value.agentCards(agents.value))

    /**
     * Both coroutines run for as long as the scope; the initial inspection and the operation
     * collector are not ordered relative to each other.
     */
    init {
        scope.launch { inspectManaged() }
        scope.launch { operations.collect(::onOperation) }
    }

    /** Prepares the managed agent: installs it if missing, otherwise configures it if not yet configured. */
    fun setUp(backendId: String): Boolean {
        // The return value only says whether the request was accepted; the actual work is
        // asynchronous.
        if (backendId != managedAgent.id || lifecycle == null) return false
        scope.launch {
            // Re-inspects first so the install-or-configure decision uses the current installation
            // rather than a stale one.
            inspectManaged()
            // With the registry unavailable nothing proceeds; restoreInitialDefaults is the
            // recovery path for an invalid config.
            if (registry.catalog.value is BackendCatalog.Unavailable) return@launch
            when (data.value.installation) {
                is AgentInstallation.NotInstalled -> install()
                is AgentInstallation.Installed -> if (!isConfigured(managedAgent.id)) configure(managedAgent.id)
                else -> Unit
            }
        }
        return true
    }

    /** No-op when the managed agent has no lifecycle. */
    fun refreshAndUpdate() {
        if (lifecycle == null) return
        // refresh returns after launching, and update starts its operation immediately, so both
        // run concurrently; the maintenanceRuns snapshot in refresh covers an update that finishes
        // during the check.
        refresh()
        update()
    }

    fun refresh() {
        // A refresh already in flight makes this a no-op; the previous lastCheckedAt is carried
        // into Refreshing so it can still be shown.
        if (data.value.refresh is AgentsRefreshStatus.Refreshing) return
        data.update { it.copy(refresh = AgentsRefreshStatus.Refreshing(it.refresh.lastCheckedAt)) }
        scope.launch {
            try {
                // Snapshot taken before waiting on the lock. Example: runsBefore is 3, an install
                // finishes during the check and the counter becomes 4, so fresh is false and the
                // installation and update availability are kept while vendor installations are
                // still replaced.
                val runsBefore = maintenanceRuns.get()
                // shares the lock with inspectManaged so the checks don't overlap
                val check = configSync.withLock { refreshAgents() }
                data.update { current ->
                    // keep the current managed state if an operation finished while the check ran
                    val fresh = runsBefore == maintenanceRuns.get()
                    current.copy(
                        managedInstallation = ManagedInstallationStatus.Checked(
                            if (fresh) check.managed else current.installation,
                        ),
                        cliVersions = check.vendors,
                        updateAvailability = if (fresh) check.update else current.updateAvailability,
                        configFailure = null, setupFailure = null,
                        refresh = AgentsRefreshStatus.Refreshed(clock.now()),
                    )
                }
            } catch (error: FailureException) {
                // The failure is reported first, then the refresh is marked Failed with the
                // current time so the spinner stops.
                data.update { it.reportFailure(error) }
                data.update { it.copy(refresh = AgentsRefreshStatus.Failed(clock.now())) }
            }
        }
    }

    /** Only after [AgentConfigFailures.Invalid]: restores the initial config defaults, then
     * re-inspects the managed agent and clears the error once the registry is available. */
    fun restoreInitialDefaults() {
        // Acts only when the catalog is unavailable because of an invalid config; any other state
        // returns without work.
        val failure = (registry.catalog.value as? BackendCatalog.Unavailable)?.failure
        if (failure !is AgentConfigFailures.Invalid) return
        scope.launch {
            try {
                config.restoreInitialDefaults()
                // If the catalog is still unavailable after the restore, its failure is thrown
                // into the catch below and reported instead of clearing the error.
                inspectManaged()
                (registry.catalog.value as? BackendCatalog.Unavailable)?.let { throw FailureException(it.failure) }
                // Clears the error and any stale action result only after the registry recovered.
                data.update { it.copy(setupFailure = null, configFailure = null, feedback = null) }
            } catch (error: FailureException) {
                data.update { it.reportFailure(error) }
            }
        }
    }

    fun performAction(id: String, action: AgentRowAction) {
        when (action) {
            AgentRowAction.INSTALL -> {
                // Install is accepted only after the managed agent was inspected at least once,
                // which both inspection paths guarantee by setting Checked.
                if (id == managedAgent.id && lifecycle != null &&
                    data.value.managedInstallation is ManagedInstallationStatus.Checked
                ) {
                    install()
                }
            }
            AgentRowAction.UPDATE -> { if (id == managedAgent.id && lifecycle != null) update() }
            // Unlike the other actions, configuring works for any agent the catalog knows, not
            // only the managed one.
            AgentRowAction.CONFIGURE -> configure(id)
            // Cancels whatever operation the manager is running, whatever its kind.
            AgentRowAction.CANCEL -> { if (id == managedAgent.id) operationManager.cancel() }
        }
    }

    fun openEntry(id: String) {
        // Configured means the registry's descriptors contain this id.
        if (!isConfigured(id)) return
        effectChannel.trySend(AgentManagementEffect.OpenEntry(id))
    }

    /** Emits only for an agent that declares an install page. */
    fun openInstallGuide(id: String) {
        // Unknown ids and agents without an install page produce no effect.
        val agent = catalog.find(id) ?: return
        agent.installPage?.let { effectChannel.trySend(AgentManagementEffect.OpenInstallPage(it)) }
    }

    /**
     * Recomputed whenever the screen state or the registry catalog emits.
     */
    private fun agentsOf(list: AgentListState, backends: BackendCatalog): List<AgentAvailability> =
        list.installations.availability(list.managed, list.vendors, backends.descriptors)

    private fun isConfigured(id: String) = registry.catalog.value.descriptors.any { it.id == id }

    /**
     * Holds configSync for the whole check, so it waits behind a running refresh and vice versa.
     */
    private suspend fun inspectManaged() = configSync.withLock {
        try {
            val managed = refreshAgents.managed()
            data.update {
                it.copy(
                    managedInstallation = ManagedInstallationStatus.Checked(managed),
                    setupFailure = null,
                    configFailure = null,
                )
            }
        } catch (error: FailureException) {
            // On failure the last known installation is marked Checked anyway, releasing the
            // install gating, and then the failure is reported.
            data.update {
                it.copy(managedInstallation = ManagedInstallationStatus.Checked(it.installation))
            }
            data.update { it.reportFailure(error) }
        }
    }

    /** Does nothing if the agent is unknown, already configured, or already being added. */
    private fun configure(id: String) {
        val agent = catalog.find(id) ?: return
        // The set's add is atomic and returns false for an id already present, so two quick clicks
        // start only one add.
        if (isConfigured(id) || !configuring.add(id)) return
        scope.launch {
            try {
                addAgent(agent)
                // Re-inspection refreshes the managed installation and clears an old error after
                // the new config entry is written.
                inspectManaged()
                // only the managed agent reports readiness
                if (id == managedAgent.id) effectChannel.send(AgentManagementEffect.ReadyToConnect(id))
            } catch (error: FailureException) {
                data.update { it.reportFailure(error) }
            } finally {
                // Removing the reservation in finally lets a failed add be retried.
                configuring.remove(id)
            }
        }
    }

    /** The result, and on a successful install the readiness signal, arrive through onOperation. */
    private fun install() {
        startOperation.install()
    }

    private fun update() {
        // The return value is ignored; the outcome reaches the screen through the operation status
        // stream.
        startOperation.update()
    }

    // Projects the operation status into the screen state; a finished operation is counted once.
    private fun onOperation(status: AgentOperationStatus) {
        when (status) {
            // Clears only running and progress; a finished result stays visible.
            AgentOperationStatus.Idle -> data.update { it.copy(runningOperation = null, progress = null) }
            is AgentOperationStatus.Running -> data.update {
                // A new run clears the previous result and failure so they are not shown next to
                // live progress.
                it.copy(
                    runningOperation = status.kind,
                    progress = status.progress,
                    feedback = null,
                    setupFailure = null,
                )
            }
            is AgentOperationStatus.Cancelling -> data.update {
                // Progress is dropped while cancelling, but the kind stays so a later cancel
                // result can name it.
                it.copy(runningOperation = status.kind, progress = null)
            }
            is AgentOperationStatus.Operation -> {
                // Example: the same Installed status with id A delivered twice increments the
                // counter and schedules inspection once, while the projection is reapplied
                // harmlessly.
                val firstSight = lastFinished != status.id
                if (firstSight) {
                    lastFinished = status.id
                    maintenanceRuns.incrementAndGet()
                    // Any successful install, the start-up one too, tells the host once that the
                    // managed agent is ready to connect.
                    if (status is AgentOperationStatus.Installed) {
                        effectChannel.trySend(AgentManagementEffect.ReadyToConnect(managedAgent.id))
                    }
                }
                // project runs before runningOperation is cleared, so reportFailure can still read
                // the running kind for a cancel.
                data.update { project(it, status).copy(runningOperation = null, progress = null) }
                val failed = status as? AgentOperationStatus.Failed
                // an invalid config is not followed by a managed re-inspection
                if (firstSight && failed?.failure !is AgentConfigFailures.Invalid) {
                    // Launched separately because this handler is not suspending; the inspection
                    // waits on configSync.
                    scheduleManagedInspection()
                }
            }
        }
    }

    /**
     * Installed and Updated clear updateAvailability because the installed version has just
     * changed; Failed is routed through reportFailure; other statuses leave the state unchanged.
     */
    private fun project(current: AgentListState, status: AgentOperationStatus.Operation): AgentListState = when (status) {
        is AgentOperationStatus.Installed -> current.copy(
            feedback = AgentActionResult.Ready(status.installation.version), updateAvailability = null,
        )
        is AgentOperationStatus.Updated -> current.copy(
            feedback = updateResult(status.outcome), updateAvailability = null,
        )
        is AgentOperationStatus.Cancelled -> current.copy(
            feedback = AgentActionResult.Cancelled(status.kind),
        )
        is AgentOperationStatus.Failed -> current.reportFailure(status.failure)
        else -> current
    }

    private fun updateResult(outcome: AgentUpdateOutcome): AgentActionResult = when (outcome) {
        is AgentUpdateOutcome.Updated -> AgentActionResult.Updated(outcome.before, outcome.after)
        is AgentUpdateOutcome.AlreadyCurrent -> AgentActionResult.AlreadyCurrent(outcome.version)
    }

    private fun scheduleManagedInspection() {
        scope.launch { inspectManaged() }
    }

    // Invalid config is reported as a config error; a cancel is shown as the row's result.
    private fun AgentListState.reportFailure(error: FailureException): AgentListState =
        reportFailure(error.failure)
    /**
     * Invalid is checked before the category, so an invalid config is never treated as a cancel; a
     * cancel with no running operation falls back to INSTALL as its kind, and every other failure
     * sets both failure and a Failed result carrying the raw detail.
     */
    private fun AgentListState.reportFailure(failure: Failure): AgentListState = when {
        failure is AgentConfigFailures.Invalid -> copy(setupFailure = failure, configFailure = failure.detail)
        failure.category == FailureCategory.CANCELLED ->
            copy(feedback = AgentActionResult.Cancelled(runningOperation ?: AgentOperationKind.INSTALL))
        else -> copy(setupFailure = failure, feedback = AgentActionResult.Failed(UiText.Raw(failure.detail)))
    }
}
