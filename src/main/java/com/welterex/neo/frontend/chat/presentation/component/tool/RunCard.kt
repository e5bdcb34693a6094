/*
 * Turns a subagent run's state into status visuals and draws a card for the run that opens it when
 * clicked. Callers first pass the run state to runStatusVisuals and hand the result to RunCard,
 * together with the start and finish times and an optional stop action. Inside RunCard, a single
 * remembered interaction source is shared by hover tracking and the click handler. The hover flag
 * it produces decides whether the open arrow is visible.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.presentation.state.ToolCallDisplayStatus
import com.welterex.neo.frontend.chat.presentation.theme.contentColumnInset
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.ui.foundation.button.CircleIconButton
import com.welterex.neo.ui.foundation.button.CircleIconButtonDefaults
import com.welterex.neo.ui.foundation.button.StopButton
import com.welterex.neo.ui.foundation.card.ActivityCard
import com.welterex.neo.ui.foundation.card.ActivityCardStatusVisuals
import com.welterex.neo.ui.foundation.card.ActivityCardVisuals
import com.welterex.neo.ui.foundation.card.ElapsedTimeText
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Statut affiché d'un run : annulé et échec priment sur la permission en
 * attente ; un run terminal réussi n'a pas de statut (null).
 */
internal fun runStatusVisuals(
    status: SubagentRunState,
    hasPendingPermission: Boolean = false,
): ActivityCardStatusVisuals? = when {
    // The branches are checked in order and the first match wins, so a cancelled run shows as
    // cancelled even when a permission is pending.
    status == SubagentRunState.CANCELLED ->
        ToolStatusIndication.CANCELLED.activityStatusVisuals(ToolCallDisplayStatus.CANCELLED.label)
    // Failure is checked before the pending permission, so a failed run with a pending permission
    // still shows as failed.
    status.isFailure ->
        ToolStatusIndication.FAILED.activityStatusVisuals(ToolCallDisplayStatus.FAILED.label)
    // This branch comes before the terminal test, so any run that is neither cancelled nor failed
    // shows awaiting confirmation while a permission is pending.
    hasPendingPermission ->
        ToolStatusIndication.AWAITING_INPUT.activityStatusVisuals(
            ToolCallDisplayStatus.AWAITING_CONFIRMATION.label,
        )
    // Any remaining non-terminal state shows as running, while a terminal success reaches the else
    // branch and yields null, so the card shows no status.
    !status.isTerminal ->
        ToolStatusIndication.RUNNING.activityStatusVisuals(
            ToolCallDisplayStatus.RUNNING.label,
            true,
        )
    else -> null
}

/**
 * Carte partagée (ActivityCard + statut + durée + [StopButton] optionnel +
 * bouton d'ouverture). Toute la carte est cliquable et ouvre via [onOpen] ;
 * le bouton d'ouverture porte [openTestTag].
 *
 * @param stop action d'arrêt optionnelle ; null ⇒ pas de bouton Stop.
 */
@Composable
internal fun RunCard(
    icon: IconKey,
    title: String,
    status: ActivityCardStatusVisuals?,
    startedAtMillis: Long?,
    finishedAtMillis: Long?,
    stop: RunCardStop?,
    openTestTag: String,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier.contentColumnInset(),
) {
    // The source is remembered so it survives recomposition, and it is shared by hoverable and
    // clickable so that both report through the same source.
    val hoverInteraction = remember { MutableInteractionSource() }
    // Drives the opacity of the open arrow button, which therefore appears only while the
    // pointer is over the card.
    val hovered by hoverInteraction.collectIsHoveredAsState()
    // The whole column is one button with no click indication, and clicking anywhere calls onOpen,
    // just like the arrow button does.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .hoverable(hoverInteraction)
            .clickable(
                interactionSource = hoverInteraction,
                indication = null,
                role = Role.Button,
                onClick = onOpen,
            ),
    ) {
        // The trailing content is drawn in this order: elapsed time, Stop, then the open arrow.
        // The elapsed time appears only when startedAtMillis is not null, and finishedAtMillis is
        // passed through unchanged, even when it is null.
        ActivityCard(
            visuals = ActivityCardVisuals(
                icon = icon,
                iconAlpha = 0.55f,
                status = status,
            ),
            titleContent = {
                BasicText(
                    text = title,
                    style = LocalTextStyle.current.copy(
                        color = mutedContentColor,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            },
            trailingHeaderContent = {
                startedAtMillis?.let { started ->
                    ElapsedTimeText(
                        startedAtMillis = started,
                        endedAtMillis = finishedAtMillis,
                        style = LocalTextStyle.current
                            .copy(color = mutedContentColor),
                    )
                }
                stop?.let {
                    // Drawn only when a RunCardStop is given, and it takes its test tag and click
                    // action from that object.
                    StopButton(
                        onClick = it.onStop,
                        modifier = Modifier.testTag(it.testTag),
                    )
                }
                CircleIconButton(
                    icon = AllIconsKeys.General.ArrowRight,
                    onClick = onOpen,
                    modifier = Modifier.testTag(openTestTag).alpha(if (hovered) 1f else 0f),
                    size = CircleIconButtonDefaults.compactSize,
                )
            },
        )
    }
}
