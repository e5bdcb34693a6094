/*
 * Three progress states a rail step can be in.
 */
package com.welterex.neo.ui.foundation.rail

/** The progress state of a [RailStep]. */
enum class RailStepProgress {
    TODO,
    DONE,
    FAILED,
}
