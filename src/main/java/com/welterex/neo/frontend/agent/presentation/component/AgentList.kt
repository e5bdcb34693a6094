/*
 * Renders backend option cards as a vertical column, one AgentCard per entry, spaced by the
 * panel's row gap. Each card's callbacks are bound to its own id, so callers receive ids rather
 * than card state. The availability and titleMatch functions are evaluated once per card on each
 * composition.
 */
package com.welterex.neo.frontend.agent.presentation.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.frontend.agent.presentation.state.AgentRowAction
import com.welterex.neo.frontend.agent.presentation.state.BackendOptionUiState
import com.welterex.neo.frontend.agent.presentation.theme.AgentsPanelDefaults
import com.welterex.neo.ui.foundation.text.TextMatch
import kotlinx.collections.immutable.ImmutableList

/**
 * When selectedId is null or matches no card id, no card is marked selected.
 */
@Composable
fun AgentList(
    cards: ImmutableList<BackendOptionUiState>,
    selectedId: String?,
    onClick: (String) -> Unit,
    onAction: (String, AgentRowAction) -> Unit,
    onOpenInstallGuide: (String) -> Unit,
    modifier: Modifier = Modifier,
    availability: (BackendOptionUiState) -> AgentCardAvailability = {
        AgentCardAvailability.SELECTABLE
    },
    onOpenEntry: ((String) -> Unit)? = null,
    showStatusDot: Boolean = true,
    titleMatch: (BackendOptionUiState) -> TextMatch? = { null },
) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(AgentsPanelDefaults.RowSurfaceGap),
    ) {
        // Wrapping each card in key(card.id) keeps composition state attached to the card's id
        // rather than its position when the list changes.
        cards.forEach { card ->
            key(card.id) {
                val available = availability(card)
                // Only DISABLED turns the card off, but only SELECTABLE gets a click handler, so
                // any other availability value gives an enabled card that ignores clicks.
                AgentCard(
                    card,
                    card.id == selectedId,
                    available != AgentCardAvailability.DISABLED,
                    if (available == AgentCardAvailability.SELECTABLE) {
                        { onClick(card.id) }
                    } else {
                        null
                    },
                    { onAction(card.id, it) },
                    { onOpenInstallGuide(card.id) },
                    Modifier.testTag(agentRowTestTag(card.id)),
                    onOpenEntry = if (onOpenEntry != null && card.configured) {
                        { onOpenEntry(card.id) }
                    } else {
                        // The entry action appears only when the caller supplies onOpenEntry and
                        // the card is configured.
                        null
                    },
                    showStatusDot = showStatusDot,
                    titleMatch = titleMatch(card),
                )
            }
        }
    }
}
