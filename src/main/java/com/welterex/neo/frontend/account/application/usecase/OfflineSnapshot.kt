package com.welterex.neo.frontend.account.application.usecase

import com.welterex.neo.account.OfflineTokenStatus

/** Bundle do que o caso de uso precisa do cliente de token offline. */
data class OfflineSnapshot(
    val machineCode: String,
    val token: OfflineTokenStatus,
)
