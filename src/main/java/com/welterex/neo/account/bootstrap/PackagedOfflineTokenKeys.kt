package com.welterex.neo.account.bootstrap

/**
 * The offline-token keys baked into the build, consumed by [AccountApplicationPlugin].
 */
object PackagedOfflineTokenKeys {
    /** Comma-separated `kid:hex` entries of the key map. */
    const val keys: String = "1:REPLACE_WITH_HEX_ENCODED_KEY"

    /** Date (`yyyy-MM-dd`) the baked keys are evaluated against. */
    const val buildDate: String = "2026-11-13"
}
