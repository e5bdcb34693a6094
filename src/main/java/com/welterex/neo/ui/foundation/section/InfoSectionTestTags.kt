/*
 * Holds the test tag that identifies an info section's progress text.
 */
package com.welterex.neo.ui.foundation.section

object InfoSectionTestTags {
    const val PROGRESS = "infoSection.progress"
}
