/*
 * Renders a dismissable popup that summarises one turn's usage: an optional model name, a grid of
 * labelled token counts and a duration line. TurnUsagePopup owns focus and dismissal, then stacks
 * ModelLine, TokenTiles and the duration in one column. TokenTiles splits the tiles into rows and
 * hands each one to TokenTile. All secondary text shares mutedColor, so it dims along with the
 * current content color.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.presentation.state.TurnUsageTileUiState
import com.welterex.neo.frontend.chat.presentation.state.TurnUsageUiState
import com.welterex.neo.frontend.chat.presentation.theme.ChatSpacing
import com.welterex.neo.frontend.chat.presentation.theme.TurnUsageDefaults
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.tooltip.WithTooltip
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.Text

/** Number of token tiles per row. */
private const val TILE_COLUMNS = 2

/**
 * Popup showing the model that answered the turn, a two-column tile grid of the token counts,
 * and the duration.
 */
@Composable
public fun TurnUsagePopup(
    usage: TurnUsageUiState,
    onDismiss: () -> Unit,
) {
    // Remembered so the same requester survives recomposition and stays tied to the focusable node
    // below.
    val focusRequester = remember { FocusRequester() }
    // Focus the popup itself so the Escape handler below receives its key events.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Both the container's own dismiss request and the Escape handler route to the same onDismiss
    // callback.
    PopupContainer(
        onDismissRequest = { onDismiss() },
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .testTag("turn-usage-popup")
            .focusRequester(focusRequester)
            .focusable()
            .onPreviewKeyEvent { event ->
                val isEscape = event.type == KeyEventType.KeyDown && event.key == Key.Escape
                // Only KeyDown counts, so the matching KeyUp of one press does not call onDismiss
                // a second time.
                if (isEscape) onDismiss()
                // Returning true consumes Escape so it does not reach other handlers, while every
                // other key returns false and passes through.
                isEscape
            },
    ) {
        Column(
            modifier = Modifier
                .width(TurnUsageDefaults.PopupWidth)
                .padding(TurnUsageDefaults.PopupPadding),
            verticalArrangement = Arrangement.spacedBy(TurnUsageDefaults.SectionGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // When the model is null the line is left out entirely, and the section gap then falls
            // only between the tiles and the duration.
            usage.model?.let { ModelLine(it) }
            TokenTiles(usage.tiles)
            Text(usage.duration.asString(), color = mutedColor(), maxLines = 1)
        }
    }
}

@Composable
private fun ModelLine(model: String) {
    // Screen readers get this formatted resource string with the model as its argument, not the
    // bare name.
    val a11yDescription = stringResource("usage.model", model)
    // The visible name is cut to one ellipsized line, so the tooltip is where the full name can be
    // read.
    WithTooltip(tooltip = { Text(rawText(model)) }) {
        Text(
            text = rawText(model),
            color = mutedColor(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier
                .testTag("turn-usage-model")
                .semantics { contentDescription = a11yDescription },
        )
    }
}

@Composable
private fun TokenTiles(tiles: ImmutableList<TurnUsageTileUiState>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(TurnUsageDefaults.TileGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Tiles are grouped in order into rows of TILE_COLUMNS. For example, five tiles give rows
        // of 2, 2 and 1.
        for (row in tiles.chunked(TILE_COLUMNS)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(TurnUsageDefaults.TileGap),
                verticalAlignment = Alignment.Top,
            ) {
                for (tile in row) {
                    // Equal weights split each row's width evenly, so tiles in the same column
                    // line up across rows.
                    TokenTile(tile, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun TokenTile(tile: TurnUsageTileUiState, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.testTag("turn-usage-tile"),
        verticalArrangement = Arrangement.spacedBy(ChatSpacing.Related),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = tile.label.asString(),
            color = mutedColor(),
            fontSize = TurnUsageDefaults.TileLabelFontSize,
            maxLines = 1,
        )
        // The value is shown as raw text without resource lookup, unlike the localized label above
        // it.
        Text(rawText(tile.value), fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * Keeps the current content color's hue but sets alpha to 0.55, so muted text follows the theme.
 */
@Composable
private fun mutedColor(): Color = LocalContentColor.current.copy(alpha = 0.55f)
