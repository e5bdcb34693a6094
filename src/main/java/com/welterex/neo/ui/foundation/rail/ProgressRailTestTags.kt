/*
 * Builds test tags by appending a step id or progress name to a fixed dotted prefix.
 */
package com.welterex.neo.ui.foundation.rail

/** Stable `testTag`s for the progress rail. */
object ProgressRailTestTags {
    const val CURRENT                = "progressRail.current"
    /**
     * For id "a", this returns progressRail.step.a.
     */
    fun step(id: String)             = "progressRail.step.$id"
    fun node(progress: RailStepProgress) = "progressRail.node.${progress.name}"
    fun connector(id: String)        = "progressRail.connector.$id"
    fun title(id: String)            = "progressRail.title.$id"
}
