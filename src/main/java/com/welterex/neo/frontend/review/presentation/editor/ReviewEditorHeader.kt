/*
 * Draws the review editor's header: a title showing the comment count, then previous, next,
 * delete-all and send-all actions, with a thin divider line below. It reads two view-model flows
 * (the comment list and whether sending is allowed) as Compose state, so the header redraws
 * whenever either one emits. Every click is passed straight to a view-model method, and this
 * header keeps no state of its own.
 */
package com.welterex.neo.frontend.review.presentation.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welterex.neo.frontend.review.presentation.ReviewViewModel
import com.welterex.neo.frontend.review.presentation.theme.ReviewEditorHeaderDefaults
import com.welterex.neo.ui.foundation.button.DeleteWithConfirmation
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * These resource keys are internal, so other code in the module can reuse the send-all and
 * delete-all labels. PREVIOUS and NEXT stay private to this file.
 */
internal const val REVIEW_SEND_ALL = "review.header.sendAll"
internal const val REVIEW_DELETE_ALL = "review.header.deleteAll"

private const val PREVIOUS = "review.header.previous"
private const val NEXT = "review.header.next"
@Composable
fun ReviewEditorHeader(viewModel: ReviewViewModel, modifier: Modifier = Modifier) {
    // collectAsState subscribes to the flow and triggers a recomposition on each new value. Only
    // the list's size is used below, for the title.
    val comments by viewModel.comments.collectAsState()
    val sendAllEnabled by viewModel.sendAllEnabled.collectAsState()

    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(JewelTheme.globalColors.panelBackground),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = ReviewEditorHeaderDefaults.HorizontalPadding,
                        vertical = ReviewEditorHeaderDefaults.VerticalPadding,
                    ),
            horizontalArrangement = Arrangement.spacedBy(ReviewEditorHeaderDefaults.ActionSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all leftover width, which pushes the buttons to the row's
            // right end. The count is passed as a format argument, so 3 comments gives the title
            // the value 3.
            Text(
                text = stringResource("review.header.title", comments.size),
                modifier = Modifier.weight(1f),
            )
            // remember(viewModel) keeps the same function reference across recompositions, so
            // onClick changes only when a different view model is passed in. focusable = false
            // leaves the button out of keyboard focus order.
            IconActionButton(
                key = AllIconsKeys.Actions.PreviousOccurence,
                contentDescription = stringResource(PREVIOUS),
                onClick = remember(viewModel) { viewModel::goToPrevious },
                focusable = false,
            ) {
                Text(stringResource(PREVIOUS))
            }
            IconActionButton(
                key = AllIconsKeys.Actions.NextOccurence,
                contentDescription = stringResource(NEXT),
                onClick = remember(viewModel) { viewModel::goToNext },
                focusable = false,
            ) {
                Text(stringResource(NEXT))
            }
            // deleteAll is handed to DeleteWithConfirmation rather than bound to a button
            // directly. The Text lambda supplies that component's label.
            DeleteWithConfirmation(
                remember(viewModel) { viewModel::deleteAll },
                trigger = ReviewEditorHeaderComposableSingletons.deleteAllButton,
            )
            // enabled follows the sendAllEnabled flow, so this button stays disabled for as long
            // as the view model emits false.
            IconActionButton(
                key = AllIconsKeys.Vcs.Push,
                contentDescription = stringResource(REVIEW_SEND_ALL),
                onClick = remember(viewModel) { viewModel::sendAll },
                enabled = sendAllEnabled,
                focusable = false,
            ) {
                Text(stringResource(REVIEW_SEND_ALL))
            }
        }
        // A full-width box with a fixed height and the border colour works as a divider under the
        // action row.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(ReviewEditorHeaderDefaults.BorderThickness)
                    .background(JewelTheme.globalColors.borders.normal),
        )
    }
}
