/*
 * Gives fixed test tag strings for a selectable card and its parts; each part tag is the card tag
 * plus a dot and a part name.
 */
package com.welterex.neo.ui.foundation.card

object SelectableCardTestTags {
    const val CARD = "selectableCard"
    const val PROGRESS = "selectableCard.progress"
    const val PROGRESS_BAR = "selectableCard.progressBar"
    /** The card's title. */
    const val TITLE = "selectableCard.title"
    /** Scopes one [CardFact] row; repeated, one per fact. */
    const val FACT = "selectableCard.fact"
    /** Icon circle scoped to its [CardFact] row. */
    const val FACT_ICON = "selectableCard.factIcon"
    /** Separator before the aside column. */
    const val DIVIDER = "selectableCard.divider"
    /** The aside column. */
    const val TRAILING = "selectableCard.trailing"
    /**
     * The badge tag follows the same card-prefixed pattern.
     */
    const val BADGE = "selectableCard.badge"
}
