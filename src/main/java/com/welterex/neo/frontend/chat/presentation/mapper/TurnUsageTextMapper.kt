/*
 * Maps one turn's model name, token counts and duration into the usage row's display state,
 * showing each count as a tile with a localized label.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.presentation.state.TurnUsageTileUiState
import com.welterex.neo.frontend.chat.presentation.state.TurnUsageUiState
import com.welterex.neo.plugin.engine.api.model.TokenCount
import com.welterex.neo.plugin.engine.core.turnusage.TurnUsage
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.compactCount
import com.welterex.neo.ui.foundation.text.durationText
import kotlinx.collections.immutable.toImmutableList

/** Builds the visible composite usage text for one turn. */
internal fun turnUsageUiState(usage: TurnUsage): TurnUsageUiState {
    val tokens = usage.tokens
    // Input and output tiles always appear. The cache and reasoning tiles drop out when their
    // count is null or zero, and listOfNotNull removes them while keeping the fixed order.
    val tiles = listOfNotNull(
        tile("usage.tile.input", tokens.input),
        tile("usage.tile.output", tokens.output),
        optionalTile("usage.tile.cacheRead", tokens.cacheRead),
        optionalTile("usage.tile.cacheWrite", tokens.cacheWrite),
        optionalTile("usage.tile.reasoning", tokens.reasoning),
    )

    // The duration is formatted first and passed as the only argument of the usage.duration
    // resource.
    return TurnUsageUiState(
        model = usage.modelName,
        tiles = tiles.toImmutableList(),
        duration = UiText.Resource(key = "usage.duration", args = listOf(durationText(usage.duration))),
    )
}

private fun tile(labelKey: String, count: TokenCount): TurnUsageTileUiState =
    TurnUsageTileUiState(label = UiText.Resource(labelKey), value = compactCount(count.value))

private fun optionalTile(labelKey: String, count: TokenCount?): TurnUsageTileUiState? =
    count?.takeIf { it.value > 0 }?.let { tile(labelKey, it) }
