package com.welterex.neo.frontend.account.presentation.state

import com.welterex.neo.ui.foundation.text.UiText

sealed interface AccountDetailsUiState {
  data object Loading : AccountDetailsUiState

  data object Unavailable : AccountDetailsUiState

  /**
   * Stale and reloading are separate flags, so shown data can be both outdated and refreshing at
   * once.
   */
  data class Shown(
    val planName: UiText,
    val statusLabel: UiText?,
    val stale: Boolean,
    val reloading: Boolean,
  ) : AccountDetailsUiState
}
