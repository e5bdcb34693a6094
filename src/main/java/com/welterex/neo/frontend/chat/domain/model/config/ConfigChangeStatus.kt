package com.welterex.neo.frontend.chat.domain.model.config

import com.welterex.neo.failure.Failure
import com.welterex.neo.plugin.engine.api.nativeconfig.Application

/**
 * The user-facing progress of an app-configuration change.
 */
sealed interface ConfigChangeStatus {
    /** No change is being applied. */
    data object Idle : ConfigChangeStatus

    /** A change was applied with the given [application]. */
    data class Applied(val application: Application) : ConfigChangeStatus

    /** A write was dispatched and has not finished yet. */
    data object InFlight : ConfigChangeStatus

    /** A write failed with [failure]. */
    data class Failed(val failure: Failure) : ConfigChangeStatus
}
