/*
 * Models the three states a failed turn's error display can be in: counting down, retrying, or
 * terminal.
 */
package com.welterex.neo.frontend.chat.application.retry

import com.welterex.neo.ui.foundation.text.UiText

/**
 * Immutable error status of a turn. Carries only the computed values needed to paint it.
 */
sealed interface TurnErrorStatus {
    /**
     * Counting state: shows errorDetail with remainingSeconds left on the countdown.
     */
    data class Counting(
        val errorDetail: UiText,
        val remainingSeconds: Int,
    ) : TurnErrorStatus

    /** A retry is in flight. */
    data object Retrying : TurnErrorStatus

    /** Terminal error; [permanent] marks whether it can never be retried. */
    data class Terminal(
        val errorDetail: UiText,
        val permanent: Boolean,
    ) : TurnErrorStatus
}
