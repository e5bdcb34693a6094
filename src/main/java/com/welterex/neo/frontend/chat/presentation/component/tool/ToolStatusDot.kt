/*
 * Maps tool call state to one of five status indications and draws them as a status dot or as
 * activity-card visuals. Tool calls go through statusIndication and exploration sections through
 * liveIndication. The resulting indication then supplies the color, the pulsing and the spoken
 * description, so the dot and the card stay in step.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.welterex.neo.frontend.chat.presentation.state.ToolCallDisplayStatus
import com.welterex.neo.frontend.chat.presentation.state.ToolCallUiState
import com.welterex.neo.frontend.chat.presentation.state.ToolRunItemUiState
import com.welterex.neo.ui.foundation.card.ActivityCardDefaults
import com.welterex.neo.ui.foundation.card.ActivityCardStatusVisuals
import com.welterex.neo.ui.foundation.dot.StatusDot
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.NeoColors

@Composable
internal fun ToolStatusDot(
    indication: ToolStatusIndication,
    modifier: Modifier = Modifier,
) {
    // Looked up before the semantics block, so that lambda only assigns an already resolved
    // string.
    val description = stringResource(indication.descriptionKey())
    // The box is one header line tall and centers the dot, so the dot sits level with the tool
    // header text.
    Box(
        modifier = modifier
            .height(TOOL_HEADER_LINE_HEIGHT)
            .semantics {
                contentDescription = description
            },
        contentAlignment = Alignment.Center,
    ) {
        // Uses the same icon size as activity cards.
        StatusDot(
            color = indication.color(),
            size = ActivityCardDefaults.statusIconSize,
            pulse = indication.pulses,
        )
    }
}

/**
 * The when is exhaustive, so a new enum value needs its own color here.
 */
internal fun ToolStatusIndication.color(): Color =
    when (this) {
        ToolStatusIndication.RUNNING -> NeoColors.working
        ToolStatusIndication.AWAITING_INPUT -> NeoColors.warning
        ToolStatusIndication.FAILED -> NeoColors.error
        ToolStatusIndication.CANCELLED -> NeoColors.neutral
        ToolStatusIndication.FINISHED -> NeoColors.success
    }

/** Only [ToolStatusIndication.RUNNING] pulses. */
internal val ToolStatusIndication.pulses: Boolean
    get() = this == ToolStatusIndication.RUNNING

/**
 * These keys go to stringResource; AWAITING_INPUT reads as awaiting the user's confirmation, and
 * FINISHED reads as completed.
 */
private fun ToolStatusIndication.descriptionKey(): String =
    when (this) {
        ToolStatusIndication.RUNNING -> "tool.status.running"
        ToolStatusIndication.AWAITING_INPUT -> "tool.status.awaitingYourConfirmation"
        ToolStatusIndication.FAILED -> "tool.status.failed"
        ToolStatusIndication.CANCELLED -> "tool.status.cancelled"
        ToolStatusIndication.FINISHED -> "tool.status.completed"
    }

/**
 * Maps a tool call's display status to a status indication; `null` when the
 * tool call has no display status.
 */
internal fun ToolCallUiState.statusIndication(): ToolStatusIndication? =
    when (displayStatus) {
        // No display status means no dot or card status. This mapping never yields FINISHED.
        null -> null
        ToolCallDisplayStatus.RUNNING -> ToolStatusIndication.RUNNING
        ToolCallDisplayStatus.AWAITING_CONFIRMATION -> ToolStatusIndication.AWAITING_INPUT
        ToolCallDisplayStatus.FAILED -> ToolStatusIndication.FAILED
        ToolCallDisplayStatus.CANCELLED -> ToolStatusIndication.CANCELLED
    }

/**
 * Shimmer only affects the label; color and pulsing always come from the indication.
 */
internal fun ToolStatusIndication.activityStatusVisuals(
    label: UiText?,
    shimmer: Boolean = false,
): ActivityCardStatusVisuals =
    ActivityCardStatusVisuals(
        label = label,
        color = color(),
        shimmer = shimmer,
        pulse = pulses,
    )

/**
 * Null whenever statusIndication is null. For example, RUNNING gives the working color, a pulsing
 * dot and a shimmering label.
 */
internal fun ToolCallUiState.activityStatusVisuals(): ActivityCardStatusVisuals? =
    statusIndication()?.let { indication ->
        indication.activityStatusVisuals(
            label = displayStatus?.label,
            shimmer = indication == ToolStatusIndication.RUNNING,
        )
    }

/** A section's live status, derived from its tools' visible states. */
internal fun ToolRunItemUiState.ExplorationSection.liveIndication(): ToolStatusIndication? =
    when {
        // Pending permission takes priority, so a section with both a pending permission and
        // running tools reports AWAITING_INPUT.
        hasPendingPermission -> ToolStatusIndication.AWAITING_INPUT
        // Otherwise null, so this path never reports FAILED, CANCELLED or FINISHED.
        tools.any { it.displayStatus == ToolCallDisplayStatus.RUNNING } -> ToolStatusIndication.RUNNING
        else -> null
    }
