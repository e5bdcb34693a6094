/*
 * Shows the current thinking level as a pill in the prompt bar and lets the user pick another
 * level from a popup. The pill crossfades between three states: a shimmering loading text, nothing
 * when unavailable, or the selected level's label. Only the Catalog state makes the pill
 * clickable. A local `expanded` flag is shared by the pill click, the popup's dismiss and each
 * row's click, so any of them can close the popup.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.presentation.state.ThinkingSelectorUiState
import com.welterex.neo.ui.foundation.expansion.InlineExpansionHostState
import com.welterex.neo.ui.foundation.prompt.PromptPillCrossfade
import com.welterex.neo.ui.foundation.prompt.PromptSelectorSegment
import com.welterex.neo.ui.foundation.prompt.PromptSelectorSegmentState
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorLabel
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorPopup
import com.welterex.neo.ui.foundation.prompt.selector.PromptSelectorRow
import com.welterex.neo.ui.foundation.prompt.selector.rememberPromptSelectorWidth
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.rememberShimmerPhase
import com.welterex.neo.ui.foundation.text.stringResource
import kotlinx.collections.immutable.toImmutableList

@Composable
fun PromptThinkingSelector(
    state: ThinkingSelectorUiState,
    onLevelSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    segment: PromptSelectorSegmentState? = null,
) {
    // This is null for every state other than Catalog, and that null both disables the pill click
    // and keeps the popup from being built.
    val catalog = state as? ThinkingSelectorUiState.Catalog
    var expanded by remember { mutableStateOf(false) }
    // The shimmer phase exists only while loading, since the loading branch is the only one that
    // draws ShimmerText.
    val shimmerPhase = if (state == ThinkingSelectorUiState.Loading) rememberShimmerPhase() else null

    Box(modifier) {
        // The click handler is null outside Catalog, so a loading or unavailable pill has nothing
        // to open.
        PromptSelectorSegment(
            segment = segment,
            onClick = catalog?.let { { expanded = !expanded } },
            modifier = Modifier.testTag("prompt-thinking-selector"),
            active = expanded,
        ) {
            // The content key is the state's class, so changing the selected level within Catalog
            // keeps the same key, while moving from Loading to Catalog changes it.
            PromptPillCrossfade(
                target = state,
                modifier = Modifier.weight(1f, fill = false),
                contentKey = { it::class },
            ) { current ->
                when (current) {
                    ThinkingSelectorUiState.Loading -> ShimmerText(
                        text = stringResource("prompt.thinking.loading"),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        phase = shimmerPhase,
                    )
                    // An unavailable selector leaves the pill content empty.
                    ThinkingSelectorUiState.Unavailable -> Unit
                    is ThinkingSelectorUiState.Catalog -> LevelLabel(current)
                }
            }
        }

        // The popup requires both flags, so it hides if the state leaves Catalog while it is open.
        if (expanded && catalog != null) {
            // The popup width is computed from every level's label, not just the selected one.
            PromptSelectorPopup(
                onDismiss = { expanded = false },
                width = rememberPromptSelectorWidth(catalog.items.map { it.label }.toImmutableList()),
            ) { expansionHost: InlineExpansionHostState ->
                catalog.items.forEach { level ->
                    PromptSelectorRow(
                        expansionHost,
                        label = rawText(level.label),
                        selected = level.id == catalog.selectedId,
                        onClick = {
                            onLevelSelect(level.id)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun RowScope.LevelLabel(catalog: ThinkingSelectorUiState.Catalog) {
    // If selectedId matches no item, for example "x" when the ids are "low" and "high", current is
    // null and the label falls back to the localized choose prompt.
    val current = catalog.items.firstOrNull { it.id == catalog.selectedId }
    PromptSelectorLabel(text = current?.label?.let { rawText(it) } ?: stringResource("prompt.thinking.choose"))
}
