/*
 * Groups the native agent-config failures under Failure.Known. Unlike the managed-agent set, this
 * interface has no default category, so each case must supply its own.
 */
package com.welterex.neo.failure

/**
 * Structured failures for the native agent-config path.
 */
sealed interface NativeConfigFailures : Failure.Known {
  /** The configuration was rejected. */
  data class Rejected(override val detail: String) : NativeConfigFailures {
    override val category: FailureCategory get() = FailureCategory.CONFIGURATION
  }

  /** The configuration uses something that is not supported. */
  data class Unsupported(override val detail: String) : NativeConfigFailures {
    /**
     * Unsupported input is reported as PROVIDER_UNAVAILABLE rather than CONFIGURATION, unlike its
     * two siblings.
     */
    override val category: FailureCategory get() = FailureCategory.PROVIDER_UNAVAILABLE
  }

  /** An attempt to override a built-in provider. */
  data class BuiltinProviderOverride(override val detail: String) : NativeConfigFailures {
    override val category: FailureCategory get() = FailureCategory.CONFIGURATION
  }
}
