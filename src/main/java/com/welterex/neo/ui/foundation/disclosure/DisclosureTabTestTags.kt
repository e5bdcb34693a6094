/*
 * Holds the test tag strings UI tests use to find rows and expansions.
 */
package com.welterex.neo.ui.foundation.disclosure

internal object DisclosureTabTestTags {
    /** Test tag for a tab row. */
    const val ROW = "disclosure-tab-row"

    /** Test tag for the expansion of a tab row. */
    const val EXPANSION = "disclosure-tab-expansion"
}
