package com.welterex.neo.failure
import kotlin.time.Duration

/** Failure reported when the backend cannot delete a session. */
fun deleteUnsupported(): AcpFailures.DeleteUnsupported =
  AcpFailures.DeleteUnsupported("The backend does not support session deletion")


/**
 * ACP failures, split into transient and permanent kinds, each mapped to a [FailureCategory].
 */
sealed interface AcpFailures : Failure.Known {
    sealed interface Transient : AcpFailures {
        override val category: FailureCategory get() = FailureCategory.PROVIDER_UNAVAILABLE
    }

    sealed interface Permanent : AcpFailures {
        override val category: FailureCategory get() = FailureCategory.INTERNAL
    }

    data class ProviderUnreachable(override val detail: String) : Transient
    data class Timeout(
        val operation: String,
        val budget: Duration,
        override val detail: String,
    ) : Transient {
        /**
         * Timeout stays Transient but reports TIMEOUT instead of the Transient default.
         */
        override val category: FailureCategory get() = FailureCategory.TIMEOUT
    }

    /**
     * InternalError takes the Transient default, so it reports PROVIDER_UNAVAILABLE rather than
     * INTERNAL.
     */
    data class InternalError(override val detail: String) : Transient

    /**
     * Permanent cases without an override, from ParseError through RequestCancelled and others
     * below, report INTERNAL.
     */
    data class ParseError(override val detail: String) : Permanent
    data class InvalidRequest(override val detail: String) : Permanent
    data class MethodNotFound(override val detail: String) : Permanent
    data class InvalidParams(override val detail: String) : Permanent
    data class RequestCancelled(override val detail: String) : Permanent
    data class AuthenticationRequired(override val detail: String) : Permanent {
        override val category: FailureCategory
            get() = FailureCategory.CONFIGURATION
    }
    data class AccountServiceMismatch(val methodId: String, override val detail: String) : Permanent {
        override val category: FailureCategory
            get() = FailureCategory.ACCOUNT_SERVICE_MISMATCH
    }

    data class AuthenticationFailed(
        val methodId: String,
        override val detail: String,
    ) : Permanent {
        override val category: FailureCategory get() = FailureCategory.CONFIGURATION
    }

    data class ResourceNotFound(override val detail: String) : Permanent
    data class Configuration(override val detail: String) : Permanent {
        override val category: FailureCategory get() = FailureCategory.CONFIGURATION
    }

    data class Tool(val toolName: String, override val detail: String) : Permanent {
        override val category: FailureCategory get() = FailureCategory.TOOL
    }

    data class Process(override val detail: String) : Permanent {
        override val category: FailureCategory get() = FailureCategory.PROCESS
    }

    /**
     * Although Permanent, this case reports PROVIDER_UNAVAILABLE like the Transient ones. Category
     * and kind vary independently, so telling transient from permanent needs a Transient or
     * Permanent type check, not a category comparison.
     */
    data class DeleteUnsupported(override val detail: String) : Permanent {
        override val category: FailureCategory
            get() = FailureCategory.PROVIDER_UNAVAILABLE
    }

    data class BackendClosed(override val detail: String) : Permanent {
        override val category: FailureCategory
            get() = FailureCategory.PROVIDER_UNAVAILABLE
    }

    data class WorkflowStopRefused(override val detail: String) : Permanent
    data class MalformedUpdate(override val detail: String) : Permanent

    /**
     * advertised and expected hold the two protocol version numbers that did not match.
     */
    data class UnsupportedProtocolVersion(
        val advertised: Int,
        val expected: Int,
        override val detail: String,
    ) : Permanent {
        override val category: FailureCategory get() = FailureCategory.CONFIGURATION
    }
}
