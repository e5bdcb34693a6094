package com.welterex.neo.ui.foundation.card

import androidx.compose.runtime.Immutable

/**
 * Selection state of a selectable card row.
 */
@Immutable
data class CardSelection(val selected: Boolean)
