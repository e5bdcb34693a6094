package com.welterex.neo.ui.foundation.card

import androidx.compose.runtime.Immutable
import com.welterex.neo.ui.foundation.text.BadgeSpec
import com.welterex.neo.ui.foundation.text.TextMatch
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

/**
 * A selection-card row: a name line, optional progress line, and zero
 * or more labeled facts.
 */
@Immutable
data class SelectableCardContent(
    val title: String,
    /** Matched spans of [title], or null when nothing matched. */
    val titleMatch: TextMatch? = null,
    /** Status/tag badges of the card. */
    val badges: ImmutableList<BadgeSpec> = persistentListOf(),
    val facts: ImmutableList<CardFact> = persistentListOf(),
    /** Progress text, or null when there is none. */
    val progress: String? = null,
    /** Accent the whole card. */
    val accent: Boolean = false,
    /** False marks the card as disabled. */
    val enabled: Boolean = true,
)
