/*
 * Renders one row of the chat history list: a left-edge status cell, the title or a rename field,
 * a metadata label and the hover action buttons. Two interaction sources are used. One tracks
 * hover over the whole row and the other tracks hover over the action buttons, and together they
 * decide what the metadata slot shows. The caller owns the open inline action (rename or delete)
 * and passes it in as inlineAction. Every local lambda reports changes through
 * onInlineActionChange and sends HistoryAction events through onAction. While modal is true, hover
 * effects are switched off and a click on the row only closes the inline action.
 */
package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.presentation.mapper.ChatStatusIndication
import com.welterex.neo.frontend.chat.presentation.mapper.chatStatusIndicationOf
import com.welterex.neo.frontend.history.presentation.action.HistoryAction
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryItemUiState
import com.welterex.neo.frontend.history.presentation.theme.HistoryScreenDefaults
import com.welterex.neo.ui.foundation.dot.StatusDot
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.theme.InteractionFill
import com.welterex.neo.ui.foundation.theme.NeoColors
import com.welterex.neo.ui.foundation.time.rememberRelativeTime
import kotlin.time.Instant
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.CircularProgressIndicator

@Composable
internal fun HistoryChatCard(
    chat: ChatHistoryItemUiState,
    query: String,
    onAction: (HistoryAction) -> Unit,
    inlineAction: InlineHistoryRowAction?,
    onInlineActionChange: (InlineHistoryRowAction?) -> Unit,
    modal: Boolean,
    modifier: Modifier = Modifier,
) {
    // The same source is passed to both hoverable and clickable below, so hover and press on the
    // row are reported through this one source.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // The modal is the focused interaction; without suppressing hover here the
    // card behind it would pop its actions row and timestamp as the cursor
    // lands on the backdrop.
    val cardHovered = hovered && !modal
    // Separate source so the row meta can hide the timestamp while the pointer
    // is on the action buttons.
    val actionsInteraction = remember { MutableInteractionSource() }
    val actionsHovered by actionsInteraction.collectIsHoveredAsState()
    // rawTitle seeds the rename field and is also the text highlighted against query when the row
    // is not renaming.
    val rawTitle = chat.title.asString()
    // `remember(inlineAction)` keeps per-row text state scoped to the inline action
    // so a recomposition caused by hover or new messages can't wipe an in-progress edit.
    val renameState = remember(inlineAction) { TextFieldState(rawTitle) }
    // The name sent is the rename field's current text. The field's Enter and the action button's
    // confirm both use this lambda, so they submit the same value.
    val confirmRename = {
        // Close the row before notifying the view model.
        onInlineActionChange(null)
        onAction(HistoryAction.RenameChat(chat.key, renameState.text.toString()))
    }
    // With an open Delete, cancelInline sends CancelDelete and then clears the row. With no action
    // open, it only clears the row.
    val cancelInline = {
        inlineAction?.let { action ->
            cancelAction(action)?.let(onAction)
        }
        onInlineActionChange(null)
    }
    // A null status gives no indication, so the left cell stays empty unless the chat is loading.
    val statusIndication = chat.status?.let(::chatStatusIndicationOf)
    val titleStyle =
        if (statusIndication == ChatStatusIndication.UNACKNOWLEDGED) {
            LocalTextStyle.current.copy(fontWeight = FontWeight.Bold)
        } else {
            LocalTextStyle.current
        }

    val inlineEditing = inlineAction != null
    // Any open inline action dims the title to 65% of the content colour's alpha. It keeps the
    // bold weight chosen above.
    val editingStyle =
        if (inlineEditing) {
            titleStyle.copy(color = LocalContentColor.current.copy(alpha = 0.65f))
        } else {
            titleStyle
        }
    val rowModifier =
        modifier
            .fillMaxWidth()
            .heightIn(min = HistoryScreenDefaults.PillHeight)
            .hoverable(interactionSource)
            .background(
                // An open inline action keeps the row highlighted.
                InteractionFill.rowFill(
                    hovered = cardHovered || inlineEditing,
                    selected = chat.isSelected,
                ),
                HistoryScreenDefaults.RowShape,
            )
    // Padding is applied after clickable, so the padded area around the content also takes clicks.
    val cardPaddedModifier =
        rowModifier
            .clickable(interactionSource = interactionSource, indication = null) {
                // The modal check comes first, so a click while a modal is open never opens a
                // chat. Outside a modal, a loading row ignores clicks.
                when {
                    modal -> onInlineActionChange(null)
                    !chat.isLoading -> onAction(HistoryAction.OpenChat(chat.key))
                }
            }.padding(
                horizontal = HistoryScreenDefaults.CardPaddingHorizontal,
                vertical = HistoryScreenDefaults.CardPaddingVertical,
            )
    // requestDelete tells the view model first, then opens the delete confirmation on this row,
    // keyed by chat.key.
    val requestDelete = {
        onAction(HistoryAction.RequestDelete)
        onInlineActionChange(InlineHistoryRowAction.Delete(chat.key))
        Unit
    }
    val requestRename = {
        onAction(HistoryAction.RequestRename)
        onInlineActionChange(InlineHistoryRowAction.Rename(chat.key))
    }
    // deleteChat closes the row before sending DeleteChat, the same order confirmRename uses.
    val deleteChat = {
        onInlineActionChange(null)
        onAction(HistoryAction.DeleteChat(chat.key))
    }
    Box(modifier = cardPaddedModifier, contentAlignment = Alignment.CenterStart) {
        Row(
            modifier =
                Modifier.padding(
                    start = HistoryScreenDefaults.CardRowTextPaddingHorizontal,
                    top = HistoryScreenDefaults.CardRowTextPaddingVertical,
                    bottom = HistoryScreenDefaults.CardRowTextPaddingVertical,
                ),
            horizontalArrangement = Arrangement.spacedBy(HistoryScreenDefaults.CardRowTextSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RowIndicator(
                isLoading = chat.isLoading,
                statusIndication = statusIndication,
                isSelected = chat.isSelected,
            )
            // Only Rename swaps the title for the edit field. An open Delete keeps the dimmed
            // title text, and its confirm and cancel arrive through the HistoryRowActions
            // callbacks.
            when (inlineAction) {
                is InlineHistoryRowAction.Rename ->
                    HistoryChatRenameField(
                        state = renameState,
                        onConfirm = confirmRename,
                        onCancel = cancelInline,
                        modifier = Modifier.weight(1f).testTag("history-chat-card-rename-field"),
                    )
                else ->
                    BasicText(
                        text = highlighted(rawTitle, query),
                        style = editingStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
            }
            // When editing inline, suppress the time and backend-name slots.
            if (!inlineEditing) {
                // RowMeta receives cardHovered rather than raw hover, so while a modal is open it
                // behaves as if the row is not hovered and shows the backend name.
                RowMeta(
                    updatedAt = chat.updatedAt,
                    backendName = chat.backendName,
                    query = query,
                    hovered = cardHovered,
                    actionsHovered = actionsHovered,
                )
            }
            // The buttons are shown only while cardHovered is true. Their callbacks reuse the
            // row's lambdas, so a confirm or cancel from a button follows the same path as one
            // from the rename field.
            HistoryRowActions(
                visible = cardHovered,
                action = inlineAction,
                actionsInteraction = actionsInteraction,
                handlers =
                    HistoryRowActionHandlers(
                        onRequestDelete = requestDelete,
                        onRequestRename = requestRename,
                        onConfirmDelete = deleteChat,
                        onConfirmRename = confirmRename,
                        onDismiss = cancelInline,
                    ),
            )
        }
    }
}

/**
 * Left-edge cell for status indication. Loading wins over the coloured dot.
 */
@Composable
private fun RowIndicator(
    isLoading: Boolean,
    statusIndication: ChatStatusIndication?,
    isSelected: Boolean,
) {
    // Loading is checked first, so a loading chat never shows its dot. A chat that is not loading
    // and has no status renders nothing here.
    when {
        isLoading ->
            CircularProgressIndicator(
                modifier =
                    Modifier
                        .size(HistoryScreenDefaults.LoadingIndicatorSize)
                        .testTag("history-chat-card-loading"),
            )
        // Only WORKING pulses; every other indication draws a steady dot.
        statusIndication != null ->
            StatusDot(
                color = statusIndication.color(isSelected),
                pulse = statusIndication == ChatStatusIndication.WORKING,
            )
        else -> Unit
    }
}

/**
 * The function is composable because the CALM case reads LocalContentColor.current.
 */
@Composable
private fun ChatStatusIndication.color(isSelected: Boolean): Color =
    when (this) {
        ChatStatusIndication.UNACKNOWLEDGED -> NeoColors.success
        ChatStatusIndication.AWAITING_INPUT -> NeoColors.warning
        ChatStatusIndication.WORKING -> NeoColors.working
        ChatStatusIndication.FAILED -> NeoColors.error
        // For example, a calm chat that is not selected gets the content colour at 55% alpha.
        ChatStatusIndication.CALM ->
            // The open chat shows green; other calm chats get a muted dot.
            if (isSelected) NeoColors.success else LocalContentColor.current.copy(alpha = 0.55f)
    }

/**
 * Maps an open inline action to the event that cancels it. cancelInline sends the result before it
 * clears the row.
 */
private fun cancelAction(action: InlineHistoryRowAction): HistoryAction? =
    when (action) {
        is InlineHistoryRowAction.Delete -> HistoryAction.CancelDelete
        is InlineHistoryRowAction.Rename -> HistoryAction.CancelRename
    }

/**
 * Shows the backend name while the row is not [hovered] and the relative time
 * while it is, unless the pointer is on the action buttons.
 */
@Composable
private fun RowMeta(
    updatedAt: Instant?,
    backendName: String?,
    query: String,
    hovered: Boolean,
    actionsHovered: Boolean,
) {
    // For example, a row that is not hovered and has backend "x" shows "x" at 45% alpha. A hovered
    // row with the pointer off the buttons shows the relative time at 65%. A hovered row with the
    // pointer on the buttons shows nothing, and so does a row that is not hovered and has a null
    // backend.
    when {
        !hovered && backendName != null ->
            BasicText(
                text = highlighted(backendName, query),
                style = LocalTextStyle.current,
                maxLines = 1,
                softWrap = false,
                modifier = Modifier.alpha(HistoryScreenDefaults.MutedAlpha),
            )
        hovered && !actionsHovered ->
            BasicText(
                text = rememberRelativeTime(updatedAt),
                style = LocalTextStyle.current,
                maxLines = 1,
                softWrap = false,
                modifier = Modifier.alpha(HistoryScreenDefaults.HoverMetaAlpha),
            )
        else -> Unit
    }
}
