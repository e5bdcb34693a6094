/*
 * Reasons an offline token is refused, reported through OfflineTokenStatus.Rejected.
 */
package com.welterex.neo.account

enum class OfflineTokenRejection { MALFORMED, FORGED, OTHER_MACHINE, EXPIRED }
