package com.welterex.neo.ui.foundation.choice

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

/**
 * Selected option ids plus the free-text draft for one question.
 */
data class ChoiceDraft(
    val chosenOptionIds: ImmutableList<String> = persistentListOf(),
    val typing: Boolean = false,
    val text: String = "",
)
