/*
 * Test tag strings that StepHead attaches to its title and subtitle.
 */
package com.welterex.neo.ui.foundation.text

object StepHeadTestTags {
    const val TITLE: String = "stepHead.title"
    const val SUBTITLE: String = "stepHead.subtitle"
}
