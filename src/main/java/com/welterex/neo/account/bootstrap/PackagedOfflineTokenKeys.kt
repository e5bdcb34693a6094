package com.welterex.neo.account.bootstrap

/**
 * The offline-token keys baked into the build, consumed by [AccountApplicationPlugin].
 */
object PackagedOfflineTokenKeys {
    /**
     * Comma-separated `kid:hex` entries of the key map. The product's build puts its key here; this
     * build packages none, so every offline token is refused.
     */
    const val keys: String = ""

    /** Date (`yyyy-MM-dd`) the baked keys are evaluated against. */
    const val buildDate: String = "2026-11-13"
}
