/*
 * Models the offline-token paste flow as one of four states: idle, verifying, applied with an
 * optional UUID, or rejected with a displayable message.
 */
package com.welterex.neo.frontend.account.presentation.state

import com.welterex.neo.ui.foundation.text.UiText
import java.util.UUID

/** State of the offline-token paste flow. */
sealed interface OfflineTokenPasteUiState {
    /**
     * No paste is in progress.
     */
    data object Idle : OfflineTokenPasteUiState

    /**
     * A pasted token is being checked and has no outcome yet.
     */
    data object Verifying : OfflineTokenPasteUiState

    /** The token was accepted; [editId] identifies the accepted edit, if any. */
    data class Applied(val editId: UUID? = null) : OfflineTokenPasteUiState

    /** The token was rejected with [message]. */
    data class Rejected(val message: UiText) : OfflineTokenPasteUiState
}
