/*
 * Constant tags for finding the footer's back and busy elements in tests.
 */
package com.welterex.neo.ui.foundation.rail

/** Stable `testTag`s for StepFooter. */
object StepFooterTestTags {
    const val BACK             = "stepFooter.back"
    const val BUSY             = "stepFooter.busy"
}
