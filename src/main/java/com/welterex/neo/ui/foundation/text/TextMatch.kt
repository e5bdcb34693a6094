package com.welterex.neo.ui.foundation.text

/**
 * One match: how strongly it lands and where.
 */
data class TextMatch(
    val kind: TextMatchKind,
    val ranges: List<IntRange>,
)
