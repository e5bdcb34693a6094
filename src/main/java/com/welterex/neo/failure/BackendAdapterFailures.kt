/*
 * Classifies vendor CLI adapter failures: a missing or ambiguous vendor process falls under
 * PROCESS, and unparseable CLI output falls under INTERNAL.
 */
package com.welterex.neo.failure

/** Vendor CLI adapter failure taxonomy. */
sealed interface BackendAdapterFailures : Failure.Known {
  data class VendorProcessNotFound(override val detail: String) : BackendAdapterFailures {
    override val category: FailureCategory get() = FailureCategory.PROCESS
  }
  /**
   * matches holds how many processes matched; as a data class property it takes part in equality
   * along with detail.
   */
  data class VendorProcessAmbiguous(
    val matches: Int,
    override val detail: String,
  ) : BackendAdapterFailures {
    override val category: FailureCategory get() = FailureCategory.PROCESS
  }
  /** A CLI's output could not be parsed by the adapter. */
  data class CliOutputUnparseable(override val detail: String) : BackendAdapterFailures {
    override val category: FailureCategory get() = FailureCategory.INTERNAL
  }
}
