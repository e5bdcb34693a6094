/*
 * Renders the clickable one-line header of an exploration section: a dimmed tool icon, a title
 * built from the section's phrases, and an action-count description that appears only while the
 * row is hovered. One interaction source is created here and handed to CollapsibleHeader, so
 * hovering anywhere on the row drives the description. When the title text changes, it slides in
 * while the section is collapsed and swaps at once while it is expanded.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.presentation.state.ToolRunItemUiState
import com.welterex.neo.ui.foundation.motion.MotionTransitions
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon

/**
 * Applied to the header's modifier so that tests can find this row.
 */
internal const val EXPLORATION_SECTION_HEADER_TEST_TAG = "exploration-section-header"

/**
 * One-line header for a grouped exploration section. Shows the section's icon and title,
 * and the action count description while hovered.
 */
@Composable
internal fun ExplorationSectionHeader(
    section: ToolRunItemUiState.ExplorationSection,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same source is passed to CollapsibleHeader below, so its hover events feed the hovered
    // state here; remember keeps it stable across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val indication = liveIndication(section)
    // The tool count is the format argument, so a section with three tools passes 3. It is
    // resolved on every recomposition but shown only while hovered.
    val defaultDescription = stringResource("tool.exploration.actions", section.tools.size)

    // The description becomes null whenever the row is not hovered, so the count stays hidden.
    CollapsibleHeader(
        indication = indication,
        count = defaultDescription.takeIf { hovered },
        expanded = expanded,
        onToggle = onToggle,
        modifier = modifier.testTag(EXPLORATION_SECTION_HEADER_TEST_TAG),
        style = CollapsibleHeaderStyle.HoverRow,
        interactionSource = interactionSource,
    ) {
        // A null contentDescription leaves the icon unannounced to accessibility services. The
        // 0.55 alpha dims it next to the title.
        Icon(
            key = section.iconKind.toolKind.iconKey(),
            contentDescription = null,
            modifier = Modifier.size(TOOL_HEADER_ICON_SIZE).alpha(0.55f),
        )
        // Title, clipped to the remaining row width.
        val titleText = section.title.phrases.map { it.asString() }.joinToString(", ")
        // Collapsed headers slide the title with a slot-machine transition;
        // expanded headers swap it without animation.
        AnimatedContent(
            targetState = titleText,
            modifier = Modifier.weight(1f).clipToBounds(),
            transitionSpec = {
                if (expanded) {
                    // With no transition, the new title replaces the old one in a single frame.
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    // The clipToBounds on the modifier keeps the sliding text inside the title
                    // slot.
                    MotionTransitions.slotMachine()
                }
            },
            contentAlignment = Alignment.CenterStart,
            label = "exploration-section-title",
        ) { title ->
            BasicText(
                text = title,
                style = LocalTextStyle.current.copy(color = mutedContentColor).onHeaderLine(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
