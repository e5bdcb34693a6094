/*
 * Renders the review bottom sheet, which has a header with the comment count and bulk delete and
 * send actions, and a body that shows either an empty-state hint or a lazy list of comment cards.
 * Every change leaves through callbacks that take a ReviewCommentId, or the whole comment for
 * navigation, and nothing here edits comments itself. Data flows from ReviewPanel to one
 * ReviewPanelItem per comment, which draws a ReviewCommentCard and, for shown comments, a
 * ReviewCodeSnippet. The snippet's tuckedUnderCard modifier slides it up beneath the card above
 * it, so the two read as one block.
 */
package com.welterex.neo.frontend.review.presentation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.zIndex

import com.welterex.neo.frontend.highlighting.lineAt
import com.welterex.neo.frontend.highlighting.lineStarts
import com.welterex.neo.frontend.highlighting.rememberHighlightedCode
import com.welterex.neo.frontend.review.ReviewComment
import com.welterex.neo.frontend.review.ReviewCommentId
import com.welterex.neo.frontend.review.ReviewVisibility
import com.welterex.neo.frontend.review.presentation.editor.ReviewCollapsedStyle
import com.welterex.neo.frontend.review.presentation.editor.ReviewCommentCard
import com.welterex.neo.frontend.review.presentation.editor.appendReviewFileRange
import com.welterex.neo.frontend.review.presentation.theme.ReviewCommentCardDefaults
import com.welterex.neo.frontend.review.presentation.theme.ReviewPanelDefaults
import com.welterex.neo.ui.foundation.button.DeleteWithConfirmation
import com.welterex.neo.ui.foundation.disclosure.BottomSheetDefaults
import com.welterex.neo.ui.foundation.text.stringResource

import kotlin.io.path.extension

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Header of the review panel: the comment count title with delete-all (behind a confirmation)
 * and send-all actions.
 */
@Composable
fun ReviewPanelHeader(
    review: ReviewUiState,
    onDeleteAll: () -> Unit,
    onSendAll: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(BottomSheetDefaults.HeaderHeight),
        horizontalArrangement = Arrangement.spacedBy(ReviewPanelDefaults.HeaderSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(AllIconsKeys.Actions.RealIntentionBulb, null, Modifier.size(BottomSheetDefaults.HeaderIconSize))
        BasicText(
            text = stringResource("review.header.title", review.comments.size),
            modifier = Modifier
                .weight(1f)
                .testTag("review-panel-title"),
            style = LocalTextStyle.current,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        // The button gets the onClick that DeleteWithConfirmation hands in, not onDeleteAll
        // itself, so a click goes through the confirmation first.
        DeleteWithConfirmation(onDeleteAll) { onClick ->
            IconActionButton(
                key = AllIconsKeys.General.Delete,
                contentDescription = stringResource("review.header.deleteAll"),
                onClick = onClick,
                modifier =
                    Modifier
                        .size(BottomSheetDefaults.HeaderButtonSize)
                        .testTag("review-panel-delete-all"),
                iconModifier = Modifier.size(BottomSheetDefaults.HeaderIconSize),
                enabled = review.comments.isNotEmpty(),
                focusable = false,
            ) {
                Text(stringResource("review.header.deleteAll"))
            }
        }
        // Unlike delete-all, which is enabled whenever any comment exists, send-all is enabled
        // only by the state's own sendAllEnabled flag.
        IconActionButton(
            key = AllIconsKeys.Vcs.Push,
            contentDescription = stringResource("review.header.sendAll"),
            onClick = onSendAll,
            modifier =
                Modifier
                    .size(BottomSheetDefaults.HeaderButtonSize)
                    .testTag("review-panel-send-all"),
            iconModifier = Modifier.size(BottomSheetDefaults.HeaderIconSize),
            enabled = review.sendAllEnabled,
            focusable = false,
        ) {
            Text(stringResource("review.header.sendAll"))
        }
    }
}

/**
 * The panel body, which is the empty-state hint when there are no comments and otherwise one
 * ReviewPanelItem per comment; every callback is passed down unchanged to the items.
 */
@Composable
fun ReviewPanel(
    review: ReviewUiState,
    onGoTo: (ReviewComment) -> Unit,
    onEdit: (ReviewCommentId, String) -> Unit,
    onToggleVisibility: (ReviewCommentId) -> Unit,
    onDelete: (ReviewCommentId) -> Unit,
    onHover: (ReviewCommentId, Boolean) -> Unit,
) {
    // Take keyboard focus when the panel first appears.
    val focusRequester = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once each time the panel enters composition. The request only
    // succeeds because the Box below attaches the requester and is made focusable.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    Box(
        modifier = Modifier.fillMaxSize().focusRequester(focusRequester).focusable(),
    ) {
        if (review.comments.isEmpty()) {
            ReviewPanelEmpty(addCommentShortcut = review.addCommentShortcut)
        } else {
            // groupBy keeps keys in first-seen order and items in their original order within a
            // group, so comments on the same path become adjacent. For example, paths A, B, A come
            // out as A, A, B.
            val comments = review.comments.groupBy { it.anchor.path }.values.flatten()
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = BottomSheetDefaults.ContentPadding),
                verticalArrangement = Arrangement.spacedBy(ReviewPanelDefaults.ItemSpacing),
            ) {
                // Keying by id keeps each item's composed state attached to its comment when
                // others are deleted or the order changes.
                items(comments, key = { it.id.toString() }) { comment ->
                    ReviewPanelItem(comment, onGoTo, onEdit, onToggleVisibility, onDelete, onHover)
                }
            }
        }
    }
}

// Inline-content id and placeholder for the send icon in the empty-state hint.
private const val SEND_ICON_ID = "send"
private const val SEND_ICON_PLACEHOLDER = "{icon}"

/**
 * Shows two centered lines: the add-comment hint and a send hint with the push icon drawn inline
 * inside the sentence.
 */
@Composable
private fun ReviewPanelEmpty(addCommentShortcut: String?) {
    val baseStyle =
        LocalTextStyle.current.copy(
            color = JewelTheme.globalColors.text.info,
            textAlign = TextAlign.Center,
        )
    val sendLabel = stringResource("review.header.sendAll")
    val text =
        buildAnnotatedString {
            // The placeholder is passed in as the format argument, so the localized text carries
            // it where the icon belongs. Splitting with limit 2 gives the text before and after
            // it, for example "Press {icon} to send" becomes "Press " and " to send". If the
            // placeholder is missing, only one piece comes back and the icon ends up at the end.
            val pieces = stringResource("review.panel.sendHint", SEND_ICON_PLACEHOLDER).split(SEND_ICON_PLACEHOLDER, limit = 2)
            append(pieces.first())
            // sendLabel is the alternate text that stands in for the icon when the text is read as
            // plain characters.
            appendInlineContent(SEND_ICON_ID, sendLabel)
            if (1 < pieces.size) append(pieces[1])
        }
    // Placeholder sizes are in sp, so the header icon's dp size is converted at the current
    // density to make the inline icon match it.
    val iconSize = with(LocalDensity.current) { BottomSheetDefaults.HeaderIconSize.toSp() }
    val inlineContent =
        mapOf(
            SEND_ICON_ID to
                InlineTextContent(
                    Placeholder(iconSize, iconSize, PlaceholderVerticalAlign.TextCenter),
                ) { Icon(AllIconsKeys.Vcs.Push, null) },
        )
    Box(
        modifier = Modifier.fillMaxSize().padding(ReviewPanelDefaults.CodePadding).testTag("review-panel-empty"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(ReviewPanelDefaults.ItemSpacing),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BasicText(text = reviewEmptyCommentHint(addCommentShortcut), style = baseStyle)
            BasicText(text = text, style = baseStyle, inlineContent = inlineContent)
        }
    }
}

/** The "add a comment" hint, naming [addCommentShortcut] when one is configured. */
@Composable
private fun reviewEmptyCommentHint(addCommentShortcut: String?): String = addCommentShortcut
    ?.let { shortcut -> stringResource("review.panel.emptyHintShortcut", shortcut) }
    ?: stringResource("review.panel.emptyHint")

/**
 * One list entry, made of the comment card and, when the comment is SHOWN, its code preview
 * directly beneath it.
 */
@Composable
internal fun ReviewPanelItem(
    comment: ReviewComment,
    onGoTo: (ReviewComment) -> Unit,
    onEdit: (ReviewCommentId, String) -> Unit,
    onToggleVisibility: (ReviewCommentId) -> Unit,
    onDelete: (ReviewCommentId) -> Unit,
    onHover: (ReviewCommentId, Boolean) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag("review-panel-item"),
    ) {
        // Remembered so the card receives stable callbacks across recompositions.
        val onSaveText = remember(onEdit, comment) { { text: String -> onEdit(comment.id, text) } }
        // The keys include the whole comment, not only its id, so a changed comment instance also
        // produces fresh lambdas.
        val onToggle = remember(onToggleVisibility, comment) { { onToggleVisibility(comment.id) } }
        val onDeleteItem = remember(onDelete, comment) { { onDelete(comment.id) } }
        val onHoverItem = remember(onHover, comment) { { inside: Boolean -> onHover(comment.id, inside) } }
        // The HEADER collapsed style and the file-and-range header text keep a collapsed card
        // identifiable in the list.
        ReviewCommentCard(
            title = buildAnnotatedString { appendReviewFileRange(comment) },
            containerColor = JewelTheme.globalColors.toolwindowBackground,
            collapsedStyle = ReviewCollapsedStyle.HEADER,
            onGoTo = remember(onGoTo, comment) { { onGoTo(comment) } },
            comment = comment,
            onEdit = onSaveText,
            onToggleCollapse = onToggle,
            onDelete = onDeleteItem,
            onHoverChange = onHoverItem,
            modifier = Modifier.fillMaxWidth(),
        )
        // Hidden comments show only their card, and the code preview is composed only for SHOWN
        // ones.
        if (comment.visibility == ReviewVisibility.SHOWN) {
            ReviewCodeSnippet(comment)
        }
    }
}

/**
 * Draws behind the preceding card and pulls itself up under it by the card's outer padding plus
 * its corner radius.
 */
private fun Modifier.tuckedUnderCard(): Modifier =
    zIndex(ReviewPanelDefaults.CodeLayer).layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // For example, an outer padding of 8dp and a corner radius of 6dp give a 14dp tuck, which
        // is rounded to pixels at the current density.
        val tuck =
            (ReviewCommentCardDefaults.OuterPadding + ReviewCommentCardDefaults.CornerRadius)
                .roundToPx()
        // The reported height is reduced by the tuck, so items below are not pushed down by the
        // overlap, and placing at -tuck moves the content up under the card, while zIndex(-1)
        // keeps it painted behind.
        layout(placeable.width, placeable.height - tuck) {
            placeable.place(0, -tuck)
        }
    }

/**
 * The code preview under a comment card: a translucent rounded background tucked up under the
 * card, with one row per range line — a right-aligned line number, then the syntax-highlighted
 * line.
 */
@Suppress("MagicNumber")
@Composable
private fun ReviewCodeSnippet(comment: ReviewComment) {
    val codeStyle =
        LocalTextStyle.current.copy(
            fontFamily = FontFamily.Monospace,
            fontSize = ReviewPanelDefaults.CodeFontSize,
        )
    // The snapshot text is shown as it stands, not the file's current contents.
    val source = comment.rangeSnapshot
    // An empty snapshot still yields one empty row, and a trailing newline adds a final empty
    // numbered row.
    val lines = source.split('\n')
    // The highlighter is chosen by the anchor path's extension, which has no leading dot and is
    // empty when the file has none.
    val highlighted = rememberHighlightedCode(source, comment.anchor.path.extension)
    // List equality is structural, so although split makes a new list on every composition, the
    // offsets are recomputed only when the text changes.
    val starts = remember(lines) { lineStarts(lines) }
    val firstLine = comment.anchor.lines.start
    // The gutter width fits the largest number shown. For example, starting at 98 with 5 lines
    // ends at 102, which is 3 digits, so 98 is drawn as " 98".
    val numberDigits = (firstLine + lines.size - 1).toString().length

    // Modifier order matters here. The tuck moves the whole block, the horizontal padding sits
    // outside the background so the tinted area lines up inside the card's outer padding, and the
    // extra top padding of one corner radius pushes the first row below the part hidden under the
    // card.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .tuckedUnderCard()
                .padding(horizontal = ReviewCommentCardDefaults.OuterPadding)
                .background(
                    color = JewelTheme.globalColors.text.normal.copy(alpha = ReviewPanelDefaults.CodeBackgroundAlpha),
                    shape = ReviewPanelDefaults.CodeShape,
                ).padding(ReviewPanelDefaults.CodePadding)
                .padding(top = ReviewCommentCardDefaults.CornerRadius)
                .testTag("review-panel-code"),
    ) {
        lines.forEachIndexed { index, line ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(ReviewPanelDefaults.CodeGutterSpacing),
            ) {
                // Left-padding with spaces in a monospace font keeps the numbers right-aligned,
                // and softWrap off keeps a number on one line.
                BasicText(
                    text = (firstLine + index).toString().padStart(numberDigits, ' '),
                    style = codeStyle.copy(color = JewelTheme.globalColors.text.info),
                    softWrap = false,
                )
                // The line's start offset in the full snippet and its plain text are passed to
                // lineAt to get this row's highlighted text. The weight gives the code all the
                // width left after the gutter.
                BasicText(
                    text = highlighted.lineAt(starts[index], line),
                    modifier = Modifier.weight(1f),
                    style = codeStyle,
                )
            }
        }
    }
}
