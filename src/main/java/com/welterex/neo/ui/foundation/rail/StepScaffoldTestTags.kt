/*
 * Test tags that StepScaffold applies to its rail divider and scrolling body.
 */
package com.welterex.neo.ui.foundation.rail

object StepScaffoldTestTags {
  const val RAIL_DIVIDER = "stepScaffold.railDivider"
  const val CONTENT = "stepScaffold.content"
}
