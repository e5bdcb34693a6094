/*
 * Pairs an exploration kind with the count shown for it in a settled section title.
 */
package com.welterex.neo.frontend.chat.presentation.state

data class ExplorationCount(
    val kind: ExplorationKind,
    val count: Int,
)
