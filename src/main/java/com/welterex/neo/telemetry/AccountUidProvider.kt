package com.welterex.neo.telemetry

/** Source of the account identity used for telemetry. */
fun interface AccountUidProvider {
    /** The current account UID, or `null` when there is none. */
    fun current(): String?
}
