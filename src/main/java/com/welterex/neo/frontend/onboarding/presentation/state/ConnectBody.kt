/*
 * Models the connector step's body as a sealed set of variants held by ConnectStepUiState, so
 * consumers branch exhaustively.
 */
package com.welterex.neo.frontend.onboarding.presentation.state

import com.welterex.neo.ui.foundation.text.UiText

/**
 * The connector body, one variant per connect state: `Progress` shows a progress label,
 * `Failed` shows a notice together with the failure message.
 */
sealed interface ConnectBody {

    data class Progress(val label: UiText) : ConnectBody

    data class Failed(val notice: UiText, val message: UiText) : ConnectBody
}
