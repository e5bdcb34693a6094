/*
 * The outcome of an offline token check: no token, a valid token with an entitlement and expiry
 * date, or a rejected token with a reason.
 */
package com.welterex.neo.account

import java.time.LocalDate

sealed interface OfflineTokenStatus {
    data object None : OfflineTokenStatus
    data class Valid(val entitlement: OfflineEntitlement, val expiresOn: LocalDate) : OfflineTokenStatus
    data class Rejected(val reason: OfflineTokenRejection) : OfflineTokenStatus
}
