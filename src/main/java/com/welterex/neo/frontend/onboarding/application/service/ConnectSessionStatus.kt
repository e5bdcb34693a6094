package com.welterex.neo.frontend.onboarding.application.service

import com.welterex.neo.failure.Failure

/** State of a connect session. */
sealed interface ConnectSessionStatus {
    /** Nothing requested. */
    data object Idle : ConnectSessionStatus

    /** The connection is being started. */
    data object Starting : ConnectSessionStatus

    /** A ready chat session is live. */
    data object Ready : ConnectSessionStatus

    /** The session could not be established. */
    data class Failed(val failure: Failure) : ConnectSessionStatus
}
