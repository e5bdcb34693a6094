/*
 * Provides a send-access tracker whose status is fixed at Allowed, so nothing gated on it is
 * blocked.
 */
package com.welterex.neo.frontend.account.application

import com.welterex.neo.account.SendAccessStatus
import com.welterex.neo.account.SendAccessTracker

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** No-account stand-in: send access is always allowed. */
object UnavailableSendAccessTracker : SendAccessTracker {

    /**
     * No code writes to this flow, so Allowed is the only value.
     */
    override val status: StateFlow<SendAccessStatus> =
            MutableStateFlow<SendAccessStatus>(SendAccessStatus.Allowed).asStateFlow()
}
