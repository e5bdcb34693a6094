/*
 * Classifies a product version string. The checks run in order: blank or "unknown" in any case
 * gives UNKNOWN, then the nightly marker, then the release pattern, and anything else is
 * DEVELOPMENT.
 */
package com.welterex.neo.telemetry

enum class InstallationKind {
    RELEASE,
    NIGHTLY,
    DEVELOPMENT,
    UNKNOWN;

    companion object {
        fun forVersion(productVersion: String): InstallationKind =
            when {
                productVersion.isBlank() ||
                    productVersion.equals(UNRESOLVED_VERSION, ignoreCase = true) -> UNKNOWN
                // This check comes before the release pattern, so any version that contains the
                // marker counts as nightly.
                NIGHTLY_MARKER in productVersion -> NIGHTLY
                RELEASE_VERSION.matches(productVersion) -> RELEASE
                else -> DEVELOPMENT
            }

        private const val NIGHTLY_MARKER = "-nightly-"
        private const val UNRESOLVED_VERSION = "unknown"
        /**
         * The pattern must match the whole string, so "1.2.3-4" is RELEASE while "1.2-beta" falls
         * through to DEVELOPMENT.
         */
        private val RELEASE_VERSION =
            Regex("""\d+(\.\d+)*(-\d+)?""")
    }
}
