/*
 * Renders the body of the `@` mention autocomplete popup with Compose and Jewel styling. The
 * public entry point chooses between a standalone notice card and a suggestion list; the list gets
 * each row's content, a per-suggestion name function, the selection index and an optional footer
 * built from the notice. The host owns both the selection state and the confirmation callback, and
 * this code only passes them through. Each row lays out its name, icon, path and hint inside a
 * `RowScope`, so it must be called from a row container such as the list's item lambda.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.presentation.state.MentionNotice
import com.welterex.neo.frontend.chat.presentation.state.MentionRowIcon
import com.welterex.neo.frontend.chat.presentation.state.MentionSuggestionUiState
import com.welterex.neo.frontend.chat.presentation.theme.SuggestionsListDefaults
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Renders the suggestions popup body for the `@` mention autocomplete.
 *
 * The host drives [selectedIndex] and receives the confirmed entry through [onSelect].
 *
 * Two modes:
 *  - no suggestions but a [notice] → a single muted notice row;
 *  - otherwise → the suggestion rows, with the optional [notice] inline as a footer row.
 */
@Composable
fun FileMentionSuggestions(
    suggestions: ImmutableList<MentionSuggestionUiState>,
    selectedIndex: Int,
    onSelect: (MentionSuggestionUiState) -> Unit,
    notice: MentionNotice?,
) {
    // Empty suggestions with a null notice fall through to the else branch, which renders an empty
    // list with no footer.
    if (suggestions.isEmpty() && notice != null) {
        // The list frame is not drawn in this mode, so the notice draws its own border.
        NoticeText(notice, Modifier.standaloneNotice())
    } else {
        // When the notice is null, `footer` is null too, so no footer row is added.
        SuggestionsList(
            items = suggestions,
            selectedIndex = selectedIndex,
            // Identifies each suggestion by its insert text, navigation target or display text.
            key = remember {
                { suggestion: MentionSuggestionUiState ->
                    when (suggestion) {
                        is MentionSuggestionUiState.Insert -> suggestion.insertText
                        is MentionSuggestionUiState.Navigate -> suggestion.navigateTo
                        is MentionSuggestionUiState.FocusedLines -> suggestion.displayText
                    }
                }
            },
            onSelect = onSelect,
            footer = notice?.let { { NoticeText(it, Modifier.footerNotice()) } },
        ) { suggestion ->
            MentionSuggestionRow(suggestion)
        }
    }
}

/** Muted informational row — both the standalone notice and the list footer. */
@Composable
private fun NoticeText(notice: MentionNotice, modifier: Modifier = Modifier) {
    // A single ellipsized line keeps a long notice from making the popup taller.
    BasicText(
        text = notice.text,
        modifier = modifier,
        style = LocalTextStyle.current.copy(color = LocalContentColor.current.copy(alpha = SuggestionsListDefaults.FooterAlpha)),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/** Padding for the notice shown as the list footer. */
private fun Modifier.footerNotice(): Modifier = this
    .fillMaxWidth()
    .padding(
        horizontal = SuggestionsListDefaults.RowHorizontalPadding,
        vertical = SuggestionsListDefaults.FooterVerticalPadding,
    )

/** Notice-only mode: draws its own clipped, bordered card. */
@Composable
private fun Modifier.standaloneNotice(): Modifier {
    // Clip and border share one shape, so the border follows the clipped corners.
    val shape = SuggestionsListDefaults.Shape
    // Modifier order matters here. The bottom padding comes before the clip, so the gap sits
    // outside the card. The inner padding comes after the border, so the text is inset within it.
    return this
        .fillMaxWidth()
        .padding(bottom = SuggestionsListDefaults.BottomPadding)
        .clip(shape)
        .border(SuggestionsListDefaults.BorderWidth, JewelTheme.globalColors.borders.normal, shape)
        .padding(
            horizontal = SuggestionsListDefaults.RowHorizontalPadding,
            vertical = SuggestionsListDefaults.FooterVerticalPadding,
        )
}

/**
 * One mention suggestion row: a fixed-width name column, the leading icon, the muted
 * path and an optional trailing hint, all clipped with an ellipsis when too long.
 */
@Composable
internal fun RowScope.MentionSuggestionRow(suggestion: MentionSuggestionUiState) {
    // Both text columns take the ambient style, and only their colour is overridden.
    val textStyle = LocalTextStyle.current
    // Muted suggestions are drawn dimmed as a whole.
    val textColor = if (suggestion.muted) LocalContentColor.current.copy(alpha = SuggestionsListDefaults.MutedRowAlpha)
    else LocalContentColor.current
    BasicText(
        text = suggestion.displayText,
        modifier = Modifier.width(SuggestionsListDefaults.MentionNameColumnWidth),
        style = textStyle.copy(color = textColor),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
    // This spacer separates the fixed-width name column from the icon, and the same spacing is
    // reused before the hint.
    Spacer(Modifier.width(SuggestionsListDefaults.ColumnSpacing))
    // The icon has a null content description, so accessibility services treat it as decorative.
    // It is centred vertically against the single text line.
    Icon(
        key = iconKey(suggestion.icon),
        contentDescription = null,
        modifier = Modifier
            .size(SuggestionsListDefaults.RowIconSize)
            .align(Alignment.CenterVertically),
    )
    Spacer(Modifier.width(SuggestionsListDefaults.IconTextSpacing))
    // `weight(1f)` gives the path all remaining width, so the path is the column that shrinks and
    // ellipsizes when the row is narrow.
    BasicText(
        text = suggestion.pathText,
        modifier = Modifier.weight(1f),
        style = textStyle.copy(color = textColor.copy(alpha = textColor.alpha * 0.55f)),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
    // An empty hint skips both the spacer and the text, so the weighted path extends to the row's
    // end.
    if (suggestion.hint.isNotEmpty()) {
        Spacer(Modifier.width(SuggestionsListDefaults.ColumnSpacing))
        BasicText(
            text = suggestion.hint,
            modifier = Modifier.padding(end = SuggestionsListDefaults.HintColumnEndPadding),
            style = textStyle.copy(color = textColor.copy(alpha = textColor.alpha * 0.45f)),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * The `when` has no else branch, so adding a `MentionRowIcon` constant will not compile until it
 * gets a mapping here.
 */
private fun iconKey(icon: MentionRowIcon): IconKey = when (icon) {
    // Rows that navigate get an arrow-style icon, which tells them apart from rows that attach a
    // file.
    MentionRowIcon.NAVIGATE -> AllIconsKeys.Duplicates.SendToTheRightGrayed
    MentionRowIcon.ATTACH -> AllIconsKeys.Actions.Attach
}
