/*
 * Models an offline token paste as idle, verifying, applied with an optional edit UUID, or
 * rejected with its reason.
 */
package com.welterex.neo.frontend.account.domain.model

import com.welterex.neo.account.OfflineTokenRejection
import java.util.UUID

sealed interface OfflineTokenPasteStatus {
    data object Idle : OfflineTokenPasteStatus
    data object Verifying : OfflineTokenPasteStatus
    data class Applied(val editId: UUID?) : OfflineTokenPasteStatus
    data class Rejected(val reason: OfflineTokenRejection) : OfflineTokenPasteStatus
}
