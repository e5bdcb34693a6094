/*
 * Renders slash-command suggestions by handing the matched commands to the shared SuggestionsList,
 * which draws each entry with SlashCommandRow. The caller keeps the selection index.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.welterex.neo.frontend.chat.presentation.theme.SuggestionsListDefaults
import com.welterex.neo.plugin.engine.api.model.SlashCommand
import com.welterex.neo.ui.foundation.text.TextMatched
import com.welterex.neo.ui.foundation.text.matchHighlighted

import kotlinx.collections.immutable.ImmutableList

import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/**
 * List of matching slash commands, each carrying its match. The parent owns the selected index.
 */
@Composable
fun SlashCommandSuggestions(
    slashCommands: ImmutableList<TextMatched<SlashCommand>>,
    selectedIndex: Int,
    onSelect: (SlashCommand) -> Unit,
) {
    // The lambdas unwrap TextMatched, so onSelect receives the plain SlashCommand and the list's
    // text is the command name.
    SuggestionsList(
        slashCommands,
        selectedIndex,
        { it.item.name },
        { onSelect(it.item) },
    ) {
        SlashCommandRow(it)
    }
}

/** One row: highlighted command name, dimmed description, and the argument hint when present. */
@Composable
internal fun RowScope.SlashCommandRow(matched: TextMatched<SlashCommand>) {
    val command = matched.item
    // Style and color are read once so all three texts share them and differ only in alpha.
    val textStyle = LocalTextStyle.current
    val contentColor = LocalContentColor.current
    // A fixed-width name column keeps descriptions aligned across rows, and long names are cut to
    // one ellipsized line.
    BasicText(
        text = matchHighlighted(command.name, matched.match),
        modifier = Modifier.width(SuggestionsListDefaults.CommandNameColumnWidth),
        style = textStyle.copy(color = contentColor),
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
    )
    // The weighted description fills the width the name and hint leave. A null description becomes
    // empty text, so the row layout stays the same.
    BasicText(
        text = command.description.orEmpty(),
        modifier = Modifier.weight(1f),
        style = textStyle.copy(color = contentColor.copy(alpha = SuggestionsListDefaults.SecondaryTextAlpha)),
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
    )
    // A null or blank hint such as "  " draws nothing, not even the spacer.
    command.argumentHint?.takeIf { it.isNotBlank() }?.let { hint ->
        Spacer(Modifier.width(SuggestionsListDefaults.ColumnSpacing))
        // This text has no width modifier, so the Row measures it before the weighted description.
        // The hint keeps its width and the description shrinks instead.
        BasicText(
            text = hint,
            style = textStyle.copy(color = contentColor.copy(alpha = 0.55f)),
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}
