/*
 * Defines the account failure cases, each a data class holding only a detail string and reporting
 * a fixed FailureCategory through a getter, so callers can branch on the category without matching
 * every case.
 */
package com.welterex.neo.failure

/** Failures of the signed account: sign-in flow, account server, plan, and session. */
sealed interface AccountFailures : Failure.Known {
  data class SignInTimedOut(override val detail: String) : AccountFailures {
    override val category: FailureCategory get() = FailureCategory.TIMEOUT
  }
  data class SignInDeclined(override val detail: String) : AccountFailures {
    /**
     * A declined sign-in is classed with cancellations, not with timeouts or provider failures.
     */
    override val category: FailureCategory get() = FailureCategory.CANCELLED
  }
  data class SignInRejected(override val detail: String) : AccountFailures {
    /**
     * This shares PROVIDER_UNAVAILABLE with AccountServerUnavailable, so the category alone cannot
     * tell these two apart; match on the type when the difference matters.
     */
    override val category: FailureCategory get() = FailureCategory.PROVIDER_UNAVAILABLE
  }
  data class SignInAnswerMismatch(override val detail: String) : AccountFailures {
    override val category: FailureCategory get() = FailureCategory.INTERNAL
  }
  data class AccountServerUnavailable(override val detail: String) : AccountFailures {
    override val category: FailureCategory get() = FailureCategory.PROVIDER_UNAVAILABLE
  }
  data class RequestRefused(override val detail: String) : AccountFailures {
    /**
     * A refused request is classed as CONFIGURATION, not as a provider outage.
     */
    override val category: FailureCategory get() = FailureCategory.CONFIGURATION
  }
  data class PlanCatalogInvalid(override val detail: String) : AccountFailures {
    override val category: FailureCategory get() = FailureCategory.INTERNAL
  }
  data class SessionExpired(override val detail: String) : AccountFailures {
    override val category: FailureCategory get() = FailureCategory.AUTHENTICATION
  }
  data class PlanActivationTimedOut(override val detail: String) : AccountFailures {
    override val category: FailureCategory get() = FailureCategory.TIMEOUT
  }
}
