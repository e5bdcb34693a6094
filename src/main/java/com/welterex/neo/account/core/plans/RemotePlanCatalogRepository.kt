/*
 * Keeps the plan catalog's load state as an observable flow. Construction launches one load in the
 * given scope, and reload launches another only when none is pending. Each load runs the supplied
 * function, combines its plans with the policy into a catalog, and publishes either Loaded or a
 * logged Failed status.
 */
package com.welterex.neo.account.core.plans

import com.welterex.neo.account.Plan
import com.welterex.neo.account.PlanCatalog
import com.welterex.neo.account.PlanCatalogRepository
import com.welterex.neo.account.PlanCatalogStatus
import com.welterex.neo.account.PlanCatalogStatus.Failed
import com.welterex.neo.account.PlanCatalogStatus.Loaded
import com.welterex.neo.account.PlanCatalogStatus.Loading
import com.welterex.neo.account.PlanPolicy
import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.Failure.Unknown
import com.welterex.neo.failure.FailureException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The plan catalog, loaded by [load]. */
class RemotePlanCatalogRepository(
    private val load: suspend () -> List<Plan>,
    private val policy: PlanPolicy,
    private val scope: CoroutineScope,
) : PlanCatalogRepository {
  private val mutableStatus = MutableStateFlow<PlanCatalogStatus>(Loading)

  override val status: StateFlow<PlanCatalogStatus> = mutableStatus.asStateFlow()

  init {
    start()
  }

  /** Retries the load, unless one is already running. */
  override fun reload() {
    // Status starts as Loading and only becomes Loaded or Failed when a launched load ends, so a
    // call during any pending load, including the first, does nothing.
    if (mutableStatus.value == Loading) return

    mutableStatus.value = Loading
    start()
  }

  private fun start() {
    scope.launch { mutableStatus.value = loaded() }
  }

  internal suspend fun loaded(): PlanCatalogStatus =
      try {
        Loaded(PlanCatalog(load(), policy))
      } catch (thrown: CancellationException) {
        // Cancellation is rethrown rather than caught by the Exception branch below, so a
        // cancelled scope publishes no Failed status.
        throw thrown
      } catch (thrown: FailureException) {
        failed(thrown.failure, thrown)
      } catch (thrown: Exception) {
        // Anything else was never classified, so it counts as an unknown failure.
        failed(Unknown(thrown::class.simpleName.orEmpty()), thrown)
      }

  private fun failed(failure: Failure, error: Exception): PlanCatalogStatus {
    logger.warn(error) { "The plan catalog is unavailable: ${failure.detail}" }
    return Failed(failure)
  }
}
