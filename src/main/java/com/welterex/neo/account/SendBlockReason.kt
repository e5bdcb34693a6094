package com.welterex.neo.account

/** Why sends are blocked. */
enum class SendBlockReason {
    /** Signing in is required. */
    SIGN_IN_REQUIRED,

    /** The account is signed out. */
    SIGNED_OUT,

    /** The offline token has expired. */
    OFFLINE_TOKEN_EXPIRED,

    /** Offline mode is required. */
    OFFLINE_MODE_REQUIRED,
}
