/*
 * Result of AccessPolicy.status. Covered carries null paid access for an offline-token identity.
 */
package com.welterex.neo.frontend.onboarding.domain.model

import com.welterex.neo.account.PaidAccess
import com.welterex.neo.failure.Failure

public sealed interface AccessStatus {
    public data object Loading : AccessStatus
    public data class Unavailable(val failure: Failure) : AccessStatus
    public data class Covered(val paid: PaidAccess?) : AccessStatus
    public data object NotCovered : AccessStatus
}
