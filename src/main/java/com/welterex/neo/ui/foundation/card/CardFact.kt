package com.welterex.neo.ui.foundation.card

import androidx.compose.runtime.Immutable

import com.welterex.neo.ui.foundation.Severity

import org.jetbrains.jewel.ui.icon.IconKey

/**
 * A single supporting line in a card body, with an optional [severity] and [icon].
 */
@Immutable
data class CardFact(
    val text: String,
    val severity: Severity? = null,
    val icon: IconKey? = null,
)
