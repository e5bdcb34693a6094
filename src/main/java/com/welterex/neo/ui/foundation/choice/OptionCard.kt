/*
 * Plain value describing one choice card: a string id, title text, and an optional description and
 * badge, both null when absent.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.runtime.Immutable
import com.welterex.neo.ui.foundation.text.UiText

/**
 * Marks instances as unchanging so Compose can skip recomposing when an equal card is passed
 * again.
 */
@Immutable
data class OptionCard(
    val id: String,
    val title: UiText,
    val description: UiText? = null,
    val badge: UiText? = null,
)
