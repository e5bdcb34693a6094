/*
 * Every registry failure inherits CONFIGURATION from this interface, so each case declares only
 * its detail.
 */
package com.welterex.neo.failure

/** Local backend registry taxonomy. */
sealed interface BackendRegistryFailures : Failure.Known {
  override val category: FailureCategory get() = FailureCategory.CONFIGURATION

  data class UnknownBackend(override val detail: String) : BackendRegistryFailures
}
