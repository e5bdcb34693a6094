/*
 * Holds prompt segments together with a mutable count of visible ones.
 */
package com.welterex.neo.ui.foundation.prompt

internal class ChainSnapshot(
    var segments: List<PromptSegment>,
    var visibleCount: Int,
)
