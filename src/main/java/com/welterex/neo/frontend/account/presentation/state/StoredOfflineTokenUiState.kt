/*
 * Models a stored offline token's UI state: none, valid with a display label, or rejected with a
 * message.
 */
package com.welterex.neo.frontend.account.presentation.state

import com.welterex.neo.ui.foundation.text.UiText

sealed interface StoredOfflineTokenUiState {
    data object None : StoredOfflineTokenUiState
    data class Valid(val label: UiText) : StoredOfflineTokenUiState
    data class Rejected(val message: UiText) : StoredOfflineTokenUiState
}
