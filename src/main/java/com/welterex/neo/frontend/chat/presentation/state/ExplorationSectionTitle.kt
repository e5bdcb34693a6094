/*
 * Gives a section title as phrases: one count phrase per kind once settled, or a single running
 * phrase.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.ImmutableList

sealed interface ExplorationSectionTitle {
    val phrases: List<UiText>

    data class Settled(val counts: ImmutableList<ExplorationCount>) : ExplorationSectionTitle {
        override val phrases: List<UiText>
            get() = counts.mapIndexed { index, c -> c.kind.countPhrase(c.count, leading = index == 0) }
    }

    data class Running(
        val kind: ExplorationKind,
        val fileName: String?,
    ) : ExplorationSectionTitle {
        override val phrases: List<UiText>
            get() = listOf(kind.runningPhrase(fileName))
    }

    companion object {
        const val PHRASE_SEPARATOR = ", "
    }
}
