/*
 * Project-name failures share a configuration category set once on the interface, so each case
 * supplies only its detail.
 */
package com.welterex.neo.failure

sealed interface FrontendComposeDesktopFailures : Failure.Known {
    override val category: FailureCategory get() = FailureCategory.CONFIGURATION

    data class ProjectNameInvalid(override val detail: String) : FrontendComposeDesktopFailures

    data class ProjectAlreadyExists(override val detail: String) : FrontendComposeDesktopFailures
}
