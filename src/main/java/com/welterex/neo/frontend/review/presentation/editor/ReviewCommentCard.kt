/*
 * Draws a review comment as a framed card that can be collapsed, expanded, edited in place or
 * deleted, and offers a draft card for writing a new comment. ReviewCommentCard adds hover
 * reporting and passes everything to ReviewCommentCardContent, which picks one of three shapes: a
 * one-line collapsed preview, an inline text editor, or a header with an optional body. The editor
 * and the full card both go through ReviewCard and cardFrame, so they share padding, fill and
 * border. Whether the editor is open is local state, while visibility and text come from
 * ReviewComment and change only through the callbacks.
 */
package com.welterex.neo.frontend.review.presentation.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import com.welterex.neo.frontend.review.ReviewComment
import com.welterex.neo.frontend.review.ReviewStatus
import com.welterex.neo.frontend.review.ReviewVisibility
import com.welterex.neo.frontend.review.presentation.theme.ReviewCommentCardDefaults
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.button.DeleteWithConfirmation
import com.welterex.neo.ui.foundation.disclosure.BottomSheetDefaults
import com.welterex.neo.ui.foundation.text.Badge
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.time.rememberRelativeTime

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle

/**
 * The default title is built by reviewRangeLabel from the comment, the info text colour and two
 * string resources, one for a single line and one for several lines.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ReviewCommentCard(
    comment: ReviewComment,
    onEdit: (String) -> Unit,
    onToggleCollapse: () -> Unit,
    onDelete: () -> Unit,
    onHoverChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    title: AnnotatedString = reviewRangeLabel(
        comment,
        JewelTheme.globalColors.text.info,
        stringResource("review.comment.onLine"),
        stringResource("review.comment.onLines"),
    ),
    containerColor: Color = Color.Transparent,
    collapsedStyle: ReviewCollapsedStyle = ReviewCollapsedStyle.PREVIEW,
    onGoTo: (() -> Unit)? = null,
) {
    // Hover listeners sit on the caller's modifier before the content is chosen, so hover is
    // reported for the preview, the editor and the full card alike.
    val cardModifier = modifier
        .onPointerEvent(PointerEventType.Enter) { onHoverChange(true)  }
        .onPointerEvent(PointerEventType.Exit)  { onHoverChange(false) }

    // Arguments are positional, so their order must match ReviewCommentCardContent's parameter
    // list, with the hover-aware modifier passed last.
    ReviewCommentCardContent(
        comment, title, onEdit, onToggleCollapse, onDelete,
        containerColor, collapsedStyle, onGoTo, cardModifier,
    )
}

@Composable
private fun ReviewCommentCardContent(
    comment: ReviewComment,
    title: AnnotatedString,
    onEdit: (String) -> Unit,
    onToggleCollapse: () -> Unit,
    onDelete: () -> Unit,
    containerColor: Color,
    collapsedStyle: ReviewCollapsedStyle,
    onGoTo: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Only SHOWN counts as expanded; every other visibility value is treated as collapsed.
    val expanded = comment.visibility == ReviewVisibility.SHOWN

    // With PREVIEW style a collapsed comment becomes the one-line preview. With any other style it
    // falls through to the full card, which then shows only its header.
    if (!expanded && collapsedStyle == ReviewCollapsedStyle.PREVIEW) {
        CollapsedReviewComment(comment, containerColor, onToggleCollapse, modifier)
        return
    }

    // The editor flag is remembered only past the preview return, so leaving the preview shape
    // starts again with the editor closed. The Edit button sets it, and save or cancel clears it.
    var editing by remember { mutableStateOf(false) }
    if (editing) {
        // The editor is seeded with the current text. Save calls onEdit first and then closes the
        // editor, while cancel only closes it.
        ReviewTextEditor(
            initial = comment.text.value,
            submitLabel = stringResource("review.editor.save"),
            onSubmit = { text -> onEdit(text); editing = false },
            onCancel = { editing = false },
            containerColor = containerColor,
            modifier = modifier,
        )
        return
    }

    // When expanded, the body sits above InnerPadding. When the card is header-only it uses
    // HeaderVerticalPadding, matching the top, so the header stays vertically centred.
    val bottomInset = if (expanded) {
        ReviewCommentCardDefaults.InnerPadding
    } else {
        ReviewCommentCardDefaults.HeaderVerticalPadding
    }

    ReviewCard(containerColor, modifier, ReviewCommentCardDefaults.HeaderVerticalPadding, bottomInset) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = ReviewCommentCardDefaults.HeaderHeight),
            horizontalArrangement = Arrangement.spacedBy(ReviewCommentCardDefaults.HeaderButtonSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This row takes the width left after the action buttons, and a click anywhere on the
            // chevron, title, time or badge toggles collapse.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .toggleOnClick(onToggleCollapse),
                horizontalArrangement = Arrangement.spacedBy(ReviewCommentCardDefaults.ActionSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ReviewChevron(expanded)
                // The title has weight 1f, so it shrinks and ellipsizes first, while the unwrapped
                // relative time keeps its full width.
                Text(title, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text(
                    rememberRelativeTime(comment.createdAt),
                    color = JewelTheme.globalColors.text.info,
                    softWrap = false,
                    maxLines = 1,
                )
                if (comment.status == ReviewStatus.OUTDATED) {
                    Badge(stringResource("review.comment.outdated"), Severity.Neutral)
                }
            }

            // The locate button appears only when the caller supplies onGoTo.
            if (onGoTo != null) {
                CardHeaderButton(
                    key = AllIconsKeys.General.Locate,
                    label = stringResource("review.comment.goTo"),
                    onClick = onGoTo,
                )
            }

            // Setting the flag recomposes this card into the editor branch above.
            CardHeaderButton(
                key = AllIconsKeys.Actions.Edit,
                label = stringResource("review.comment.edit"),
                onClick = { editing = true },
            )
            DeleteWithConfirmation(onDelete, trigger = ReviewCommentCardComposableSingletons.deleteButton)
        }

        // The body is drawn only when expanded, inside a SelectionContainer so its text can be
        // selected and copied.
        if (expanded) {
            SelectionContainer {
                Text(rawText(comment.text.value))
            }
        }
    }
}

/**
 * Wraps IconActionButton so the label is both the accessibility description and the tooltip. It
 * uses BottomSheetDefaults sizes, and focusable is false, so the button never takes keyboard
 * focus.
 */
@Composable
internal fun CardHeaderButton(
    key: IconKey,
    label: String,
    onClick: () -> Unit,
) {
    IconActionButton(
        key = key,
        contentDescription = label,
        onClick = onClick,
        modifier = Modifier.size(BottomSheetDefaults.HeaderButtonSize),
        iconModifier = Modifier.size(BottomSheetDefaults.HeaderIconSize),
        focusable = false,
        tooltip = { Text(label) },
    )
}

/**
 * Padding comes first, so OuterPadding lies outside the fill and border. The fill and the border
 * share one Shape, so both follow the same outline.
 */
@Composable
private fun Modifier.cardFrame(containerColor: Color): Modifier {
    val shape = ReviewCommentCardDefaults.Shape
    return padding(ReviewCommentCardDefaults.OuterPadding)
        .background(containerColor, shape)
        .border(
            ReviewCommentCardDefaults.BorderThickness,
            JewelTheme.outlinedButtonStyle.colors.border,
            shape,
        )
}

/**
 * The icon points down when expanded and right when collapsed. Its description names the action a
 * click would perform, not the current state.
 */
@Composable
private fun ReviewChevron(expanded: Boolean) {
    Icon(
        key = if (expanded) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronRight,
        contentDescription = stringResource(if (expanded) "review.comment.collapse" else "review.comment.expand"),
    )
}

/**
 * indication is null, so clicking shows no visual feedback. The remembered interaction source
 * stays the same across recompositions.
 */
@Composable
private fun Modifier.toggleOnClick(onToggle: () -> Unit): Modifier {
    val source = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = source,
        indication = null,
        onClick = onToggle,
    )
}

/**
 * Shows the comment text, not the title, as one ellipsized info-coloured line. The modifier order
 * frame, click, then inner padding makes the whole bordered area clickable, excluding
 * OuterPadding.
 */
@Composable
private fun CollapsedReviewComment(
    comment: ReviewComment,
    containerColor: Color,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .cardFrame(containerColor)
            .toggleOnClick(onExpand)
            .padding(
                horizontal = ReviewCommentCardDefaults.InnerPadding,
                vertical = ReviewCommentCardDefaults.HeaderVerticalPadding,
            )
            .heightIn(min = ReviewCommentCardDefaults.HeaderHeight),
        horizontalArrangement = Arrangement.spacedBy(ReviewCommentCardDefaults.ActionSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReviewChevron(expanded = false)
        Text(
            rawText(comment.text.value),
            color = JewelTheme.globalColors.text.info,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Opens an empty editor with the add label. Nothing here closes it: the caller must remove the
 * card in response to onSubmit or onCancel.
 */
@Composable
fun ReviewDraftCard(
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ReviewTextEditor(
        initial = "",
        submitLabel = stringResource("review.editor.add"),
        onSubmit = onSubmit,
        onCancel = onCancel,
        containerColor = Color.Transparent,
        modifier = modifier,
    )
}

@Composable
private fun ReviewTextEditor(
    initial: String,
    submitLabel: String,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
    containerColor: Color,
    modifier: Modifier = Modifier,
) {
    // The state takes initial only when first created, so later changes to initial do not reset
    // text the user has already typed.
    val text = rememberTextFieldState(initial)
    val focusRequester = remember { FocusRequester() }
    // Keyed on Unit, so the effect runs once when the editor enters composition and moves focus
    // into the text area.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Blank input is ignored, so "   " submits nothing and the editor stays open. The lambda is
    // remembered per text state and onSubmit, and both the shortcut and the button call it.
    val submit = remember(text, onSubmit) {
        { if (text.text.isNotBlank()) onSubmit(text.text.toString()) }
    }
    ReviewCard(containerColor, modifier) {
        TextArea(
            state = text,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(
                    min = ReviewCommentCardDefaults.EditorMinHeight,
                    max = ReviewCommentCardDefaults.EditorMaxHeight,
                )
                .focusRequester(focusRequester)
                .onPreviewKeyEvent { event ->
                    // Ctrl/Cmd+Enter submits the text
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter &&
                        (event.isCtrlPressed || event.isMetaPressed)
                    ) {
                        // Returning true consumes the key, so Ctrl/Cmd+Enter submits without
                        // inserting a newline. Returning false lets every other key reach the text
                        // area.
                        submit()
                        true
                    } else {
                        false
                    }
                },
            placeholder = { Text(stringResource("review.editor.placeholder")) },
        )
        // Buttons are aligned to the end and wrap onto a new row when space runs out. The submit
        // label itself never wraps.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(ReviewCommentCardDefaults.ActionSpacing, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(ReviewCommentCardDefaults.ActionSpacing),
        ) {
            OutlinedButton(onClick = onCancel) { Text(stringResource("review.editor.cancel")) }
            OutlinedButton(onClick = submit) { Text(submitLabel, softWrap = false, maxLines = 1) }
        }
    }
}

/**
 * Lays children in a Column inside cardFrame, spaced by ActionSpacing. Start and end padding are
 * always InnerPadding, and only top and bottom can be set by callers.
 */
@Composable
private fun ReviewCard(
    containerColor: Color,
    modifier: Modifier = Modifier,
    top: Dp = ReviewCommentCardDefaults.InnerPadding,
    bottom: Dp = ReviewCommentCardDefaults.InnerPadding,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier
            .cardFrame(containerColor)
            .padding(
                start = ReviewCommentCardDefaults.InnerPadding,
                top = top,
                end = ReviewCommentCardDefaults.InnerPadding,
                bottom = bottom,
            ),
        verticalArrangement = Arrangement.spacedBy(ReviewCommentCardDefaults.ActionSpacing),
        horizontalAlignment = Alignment.Start,
        content = { content() },
    )
}
