/*
 * Turns a backend option's UI state into the generic selectable card model. The label becomes the
 * title, the boolean flags become badges, and the version and the last action result become facts.
 * It only reads state and builds data, so it can run during composition without side effects.
 */
package com.welterex.neo.frontend.agent.presentation.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import com.welterex.neo.frontend.agent.presentation.state.AgentActionResult
import com.welterex.neo.frontend.agent.presentation.state.BackendOptionUiState
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.card.CardFact
import com.welterex.neo.ui.foundation.card.SelectableCardContent
import com.welterex.neo.ui.foundation.text.BadgeSpec
import com.welterex.neo.ui.foundation.text.TextMatch
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import kotlinx.collections.immutable.toImmutableList

/**
 * ReadOnlyComposable fits because the body only resolves strings and builds plain values.
 */
@Composable
@ReadOnlyComposable
internal fun BackendOptionUiState.cardContent(
    enabled: Boolean,
    titleMatch: TextMatch? = null,
): SelectableCardContent {
    // A missing version adds no fact at all, rather than an empty one.
    val version = details.version?.let { stringResource("agents.card.cli", it) }
    // The last action result is only shown while no progress is running.
    val feedback = details.result?.takeIf { details.progress == null }
    // Badges keep a fixed order: recommended, installed, then update available. Any flag that is
    // false is dropped. A failed result shows as an error fact, and any other result shows as
    // neutral.
    return SelectableCardContent(
        title = rawText(label),
        titleMatch = titleMatch,
        badges = listOfNotNull(
            BadgeSpec("Recommended", Severity.Info).takeIf { details.recommended },
            BadgeSpec(stringResource("agents.card.installed"), Severity.Success).takeIf { details.installed },
            BadgeSpec(stringResource("agents.card.updateAvailable"), Severity.Info).takeIf { details.updateAvailable },
        ).toImmutableList(),
        facts = listOfNotNull(
            version?.let { CardFact(it) },
            feedback?.let { CardFact(it.label.asString(), if (it is AgentActionResult.Failed) Severity.Error else Severity.Neutral) },
        ).toImmutableList(),
        progress = details.progress,
        accent = details.recommended,
        enabled = enabled,
    )
}
