/*
 * Typed failure for credentials that cannot be read, grouped under the process category.
 */
package com.welterex.neo.failure

sealed interface CredentialFailures : Failure.Known {
    data class Unreadable(
        override val detail: String,
    ) : CredentialFailures {
        override val category: FailureCategory
            get() = FailureCategory.PROCESS
    }
}
