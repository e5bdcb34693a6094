/*
 * States of the plan-activation check as the manager publishes them: idle, running, or ended with
 * a failure.
 */
package com.welterex.neo.frontend.onboarding.application.service

import com.welterex.neo.failure.Failure

/** Where the plan-activation poll stands. */
sealed interface PaymentCheckStatus {
    data object Idle : PaymentCheckStatus

    data object Checking : PaymentCheckStatus

    /** The activation check ended with [failure]. */
    data class Failed(val failure: Failure) : PaymentCheckStatus
}
