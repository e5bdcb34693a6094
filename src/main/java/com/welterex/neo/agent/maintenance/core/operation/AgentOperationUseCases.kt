/*
 * Starts install and update operations for one managed agent through the operation manager, using
 * the agent's lifecycle as worker and progress sink. When the agent has no lifecycle, nothing runs
 * and null is returned. installIfMissing installs only when inspection reports NotInstalled, and
 * retries once, after a delay, if that attempt failed as Busy.
 */
package com.welterex.neo.agent.maintenance.core.operation

import com.welterex.neo.agent.maintenance.AgentInstallation.Installed
import com.welterex.neo.agent.maintenance.AgentInstallation.NotInstalled
import com.welterex.neo.agent.maintenance.AgentLifecycle
import com.welterex.neo.agent.maintenance.core.AddAgentUseCase
import com.welterex.neo.agent.maintenance.operation.AgentOperationStatus.Failed
import com.welterex.neo.agent.maintenance.operation.AgentOperationStatus.Operation
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.ManagedAgentFailures.Busy
import com.welterex.neo.plugin.backend.facade.maintenance.Agent
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

class AgentOperationUseCases(
  private val manager: ManagedAgentOperationManager,
  private val managed: Agent,
  private val addAgent: AddAgentUseCase
) {
  fun install(): Deferred<Operation?>? = managed.lifecycle?.let { lifecycle ->
    manager.install(progress = lifecycle.progress, work = {
      installAndAdd(lifecycle) //Install and add when done
    })
  }

  /**
   * Returns quietly when there is no lifecycle, inspection throws, the agent is not NotInstalled,
   * or install yields no operation.
   */
  suspend fun installIfMissing(busyRetryDelay: Duration = 1.minutes) {
    val lifecycle = managed.lifecycle ?: return
    val installation = try {
      lifecycle.inspect()
    } catch (e: FailureException) {
      return
    }

    if (installation != NotInstalled) return
    val operation = install()?.await() ?: return

    // Retry once after a delay when the agent was busy
    val busy = (operation as? Failed)?.failure is Busy
    // Success or any non-Busy failure ends here, so only one retry is ever attempted.
    if (!busy) return

    delay(busyRetryDelay)

    // Hands over the busy failure as lastOperation and reuses the same install-and-add worker.
    manager.installIfLast(
      previous = operation,
      progress = lifecycle.progress,
      work = { installAndAdd(lifecycle) }
    )?.await()
  }

  private suspend fun installAndAdd(lifecycle: AgentLifecycle): Installed {
    // install returns Installed or throws, so addAgent runs only after a real install.
    return lifecycle.install().also { addAgent(managed) }
  }

  fun update(): Deferred<Operation?>? = managed.lifecycle?.let { lifecycle ->
    manager.update(progress = lifecycle.progress, work = { lifecycle.update() })
  }
}
