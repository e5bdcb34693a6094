/*
 * Lists the three readiness states a prompt segment can report.
 */
package com.welterex.neo.ui.foundation.prompt

enum class PromptSegmentReadiness {
    Ready,
    Pending,
    Absent,
}
