package com.welterex.neo.failure

/**
 * Coarse groups that each failure reports, independent of its detail text.
 */
enum class FailureCategory {
    PROVIDER_UNAVAILABLE,
    TIMEOUT,
    PROCESS,
    TOOL,
    CONFIGURATION,
    CANCELLED,
    INTERNAL,
    AUTHENTICATION,
    ACCOUNT_SERVICE_MISMATCH,
}
