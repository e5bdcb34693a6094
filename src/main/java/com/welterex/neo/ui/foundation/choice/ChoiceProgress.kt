package com.welterex.neo.ui.foundation.choice

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

/** Progress state for a [ChoicePanel]: the current [position] and which questions are [answered]. */
data class ChoiceProgress(
    val position: Int = 0,
    val answered: ImmutableList<Boolean> = persistentListOf(),
)
