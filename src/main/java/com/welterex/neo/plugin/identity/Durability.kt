package com.welterex.neo.plugin.identity

/** How long an [IdentityValue] survives - across processes or only for the current one. */
enum class Durability {

    /** Read from and written to the shared storage, so it outlives this process. */
    DURABLE,

    /** The storage was unusable, so the value is valid for the current process only. */
    PROCESS_LIFETIME,
}
