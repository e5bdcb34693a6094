/*
 * Keeps live backend instances keyed by backend id, building each one lazily from factories taken
 * from loaded definitions, and publishes the catalog and a per-backend lifecycle state as
 * StateFlows. Definitions load once at construction and again on reloadDefinitions. A failed load
 * makes the catalog Unavailable but keeps the previous factories. Session operations get or create
 * the instance under one mutex and call it outside the lock. They then mark it Connected if it is
 * still the registered instance, or remove and close it on failure. dispose runs once, closes
 * every instance and makes later creation throw.
 */
package com.welterex.neo.plugin.backend.registry

import com.welterex.neo.failure.AcpFailures.DeleteUnsupported
import com.welterex.neo.failure.BackendRegistryFailures
import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.toFailure
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.facade.mcp.McpListReader
import com.welterex.neo.plugin.backend.facade.mcp.McpListReaderNoop
import com.welterex.neo.plugin.backend.facade.rules.RuleListReader
import com.welterex.neo.plugin.backend.facade.rules.RuleListReaderNoop
import com.welterex.neo.plugin.backend.facade.skills.SkillListReader
import com.welterex.neo.plugin.backend.facade.skills.SkillListReaderNoop
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.backend.EngineHost
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import mu.KotlinLogging

open class DefaultBackendRegistry(
    private val loadDefinitions: () -> List<BackendDefinition>,
) : BackendRegistry {
    /**
     * Replaced as a whole on each successful load, never mutated in place. With duplicate ids,
     * associate keeps the last factory: definitions for "a", "b", "a" give two map entries, while
     * the catalog still lists all three descriptors.
     */
    @Volatile private var serverFactories: Map<String, BackendInstanceFactory> = emptyMap()
    private val disposed = AtomicBoolean(false)
    private val mutex = Mutex()
    private val instances = ConcurrentHashMap<String, BackendInstance>()
    /**
     * Flows are created on first request and never removed, so a subscriber keeps the same flow
     * across disconnects and reconnects.
     */
    private val instanceStates = ConcurrentHashMap<String, MutableStateFlow<BackendInstanceState>>()
    private val mutableCatalog = MutableStateFlow<BackendCatalog>(BackendCatalog.Available(emptyList()))

    override val catalog: StateFlow<BackendCatalog> = mutableCatalog.asStateFlow()

    init {
        // An ordinary exception from the loader yields an Unavailable catalog instead of failing
        // construction.
        applyLoad(loadSafely())
    }

    override suspend fun reloadDefinitions() {
        // The loader runs on the IO dispatcher outside the lock, so a slow load does not block
        // instance lookups; only publishing the result takes the mutex.
        val load = withContext(Dispatchers.IO) { loadSafely() }
        mutex.withLock { applyLoad(load) }
    }

    private fun loadSafely(): Result<List<BackendDefinition>> = try {
        Result.success(loadDefinitions())
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        Result.failure(error)
    }

    private fun applyLoad(load: Result<List<BackendDefinition>>) {
        load.fold(
            onSuccess = { definitions ->
                serverFactories = definitions.associate { it.descriptor.id to it.factory }
                mutableCatalog.value = BackendCatalog.Available(definitions.map { it.descriptor })
            },
            onFailure = { error ->
                mutableCatalog.value = BackendCatalog.Unavailable(error.toFailure())
            },
        )
    }

    /**
     * Never creates an instance; without a live one the no-op reader is returned.
     */
    override suspend fun mcpListReader(backendId: String): McpListReader = mutex.withLock {
        instances[backendId]?.getMcpListReader() ?: McpListReaderNoop
    }

    override suspend fun ruleListReader(backendId: String): RuleListReader = mutex.withLock {
        instances[backendId]?.getRuleListReader() ?: RuleListReaderNoop
    }

    override suspend fun skillListReader(backendId: String): SkillListReader = mutex.withLock {
        instances[backendId]?.getSkillListReader() ?: SkillListReaderNoop
    }

    override suspend fun backendPorts(backendId: String): BackendPorts {
        // The lock guards only the lookup, and backendPorts() is awaited outside it; a missing
        // instance or a null result both give the empty ports.
        val instance = mutex.withLock { instances[backendId] } ?: return BackendPorts.Empty
        return instance.backendPorts() ?: BackendPorts.Empty
    }

    override suspend fun agentName(backendId: String): String? {
        val instance = mutex.withLock { instances[backendId] } ?: return null
        return instance.agentName()
    }

    /**
     * Follows the backend instance lifecycle. Reloading the backend catalog does not change this state.
     */
    override fun instanceState(backendId: String): StateFlow<BackendInstanceState> =
        mutableInstanceState(backendId).asStateFlow()

    override suspend fun openSession(
        backendId: String,
        host: EngineHost,
        request: BackendSessionRequest,
    ): BackendSession {
        // May create the instance and move its state to Connecting.
        val instance = getOrCreateInstance(backendId)
        val session = try {
            instance.openSession(host, request)
        } catch (error: Throwable) {
            failInstance(backendId, instance, error)
            throw error
        }
        // If the instance was replaced or the registry disposed during the call, the fresh session
        // is closed before the exception so the caller never holds a session of a dropped
        // instance.
        confirmConnected(backendId, instance) { session.close() }
        return session
    }

    override suspend fun listSessions(
        backendId: String,
        request: ListSessionsRequest,
    ): List<BackendSessionSummary> {
        val instance = getOrCreateInstance(backendId)
        val sessions = try {
            instance.listSessions(request)
        } catch (error: Throwable) {
            failInstance(backendId, instance, error)
            throw error
        }
        confirmConnected(backendId, instance)
        return sessions
    }

    /**
     * Neither locks nor creates an instance; asking before any instance exists throws
     * IllegalStateException.
     */
    override fun capabilities(backendId: String): BackendCapabilities =
        checkNotNull(instances[backendId]) { "Capabilities of $backendId requested before it is connected" }.capabilities()

    override suspend fun deleteSession(
        backendId: String,
        sessionId: String,
    ) {
        val instance = getOrCreateInstance(backendId)
        try {
            instance.deleteSession(sessionId)
        } catch (unsupported: FailureException) {
            if (unsupported.failure !is DeleteUnsupported) {
                failInstance(backendId, instance, unsupported)
                throw unsupported
            }
            confirmConnected(backendId, instance)
            throw unsupported
        } catch (error: Throwable) {
            failInstance(backendId, instance, error)
            throw error
        }
        confirmConnected(backendId, instance)
    }

    private suspend fun confirmConnected(
        backendId: String,
        instance: BackendInstance,
        onStale: suspend () -> Unit = {},
    ) {
        mutex.withLock {
            // Identity comparison, so an instance created after a disconnect in between is not
            // confirmed in place of the one that answered.
            if (instances[backendId] !== instance || disposed.get()) {
                onStale()
                throw IllegalStateException("Backend connection is no longer available")
            }
            mutableInstanceState(backendId).value = BackendInstanceState.Connected
        }
    }

    override suspend fun disconnect(backendId: String) {
        // Removal happens under the lock and close outside it; the state becomes Disconnected even
        // when no instance existed.
        val instance = mutex.withLock {
            mutableInstanceState(backendId).value = BackendInstanceState.Disconnected
            instances.remove(backendId)
        }
        instance?.close()
    }

    // Returns the cached instance or creates one from its factory under the registry lock.
    private suspend fun getOrCreateInstance(backendId: String): BackendInstance = mutex.withLock {
        check(!disposed.get()) { "Backend registry is disposed" }
        instances[backendId] ?: run {
            // While the catalog is Unavailable the load failure itself is thrown, so the caller
            // sees why the id is unknown.
            val created = serverFactories[backendId]?.create() ?: throw FailureException(unknownBackend(backendId))
            instances[backendId] = created
            mutableInstanceState(backendId).value = BackendInstanceState.Connecting
            created
        }
    }

    private suspend fun failInstance(
        backendId: String,
        expected: BackendInstance,
        error: Throwable,
    ) {
        // Cleanup waits for mutex / I/O and is protected from caller cancellation.
        if (error is CancellationException) return
        // Read outside the mutex before the cleanup below.
        val state = mutableInstanceState(backendId)
        // An instance that has already confirmed a connection stays registered after a later
        // error; only instances still connecting are torn down.
        if (state.value is BackendInstanceState.Connected) return
        withContext(NonCancellable) {
            val removed = mutex.withLock {
                // Another instance or none means a concurrent disconnect or recreate already
                // handled it, so nothing is closed and the state is untouched.
                if (instances[backendId] !== expected) return@withLock null
                instances.remove(backendId)
                state.value = BackendInstanceState.Failed(error.toFailure())
                expected
            }
            // Closed outside the lock, so its I/O does not hold up other registry calls.
            removed?.close()
        }
    }

    private suspend fun doClose() {
        // Snapshot and clear happen atomically under the lock; the disposed flag is already set,
        // so no new instance can appear afterwards.
        val closing = mutex.withLock {
            val list = instances.toList()
            instances.clear()
            list
        }
        withContext(NonCancellable) {
            // Each close is wrapped so one failing instance does not stop the others; failures are
            // only logged.
            closing.forEach { (_, instance) ->
                runCatching { instance.close() }
                    .onFailure { logger.warn { "Failed to close a backend instance safely: ${it.message}" } }
            }
        }
        // Every state flow ever handed out ends Disconnected, including those never connected.
        instanceStates.values.forEach { it.value = BackendInstanceState.Disconnected }
    }

    private fun unknownBackend(backendId: String): Failure = when (val current = mutableCatalog.value) {
        is BackendCatalog.Unavailable -> current.failure
        is BackendCatalog.Available -> BackendRegistryFailures.UnknownBackend("Unknown backend server: $backendId")
    }

    private fun mutableInstanceState(backendId: String): MutableStateFlow<BackendInstanceState> =
        instanceStates.computeIfAbsent(backendId) { MutableStateFlow(BackendInstanceState.Disconnected) }

    override suspend fun dispose() {
        // compareAndSet lets only the first call close instances; later calls return immediately.
        if (!disposed.compareAndSet(false, true)) return
        doClose()
    }

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
