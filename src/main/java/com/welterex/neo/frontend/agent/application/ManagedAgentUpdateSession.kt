/*
 * Runs two agent maintenance steps at most once per session instance: installing a missing agent
 * and offering an update. Atomic flags keep the once-only rule across concurrent callers. The
 * install flag is reset on cancellation so a later call can retry, while the offer flag stays set
 * once claimed.
 */
package com.welterex.neo.frontend.agent.application

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.AgentLifecycle
import com.welterex.neo.agent.maintenance.AgentUpdateAvailability
import com.welterex.neo.agent.maintenance.core.operation.AgentOperationUseCases
import com.welterex.neo.frontend.agent.application.port.AgentUpdatePort
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class ManagedAgentUpdateSession {

    private val checked = AtomicBoolean(false)
    private val installed = AtomicBoolean(false)

    suspend fun installMissing(operations: AgentOperationUseCases) {
        // Claiming the flag before the call makes a second caller return at once, even while the
        // first install is still running.
        if (!installed.compareAndSet(false, true)) {
            return
        }
        try {
            operations.installIfMissing()
        } catch (cause: CancellationException) {
            // A cancelled install may be attempted again later.
            installed.set(false)
            throw cause
        }
    }

    suspend fun offer(
        configured: () -> Boolean,
        lifecycle: AgentLifecycle,
        port: AgentUpdatePort,
        install: () -> Unit,
    ) {
        // This cheap read skips calling configured() once the offer has been made.
        if (checked.get()) {
            return
        }
        if (!configured()) {
            return
        }
        // An unconfigured call leaves the flag false, so a later call can still offer; the
        // compareAndSet lets only one concurrent caller through.
        if (!checked.compareAndSet(false, true)) {
            return
        }
        // The lambda is handed over unevaluated; it yields Current unless inspect returns
        // Installed.
        port.offer(
            {
                (lifecycle.inspect() as? AgentInstallation.Installed)?.let {
                    lifecycle.checkForUpdate(it)
                } ?: AgentUpdateAvailability.Current
            },
            install,
        )
    }
}
