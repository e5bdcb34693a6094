/*
 * One tool call in a tool run: an activity card with the tool kind's icon, the tool's title (its
 * path links open the file), its status, an optional diff action and, when the caller gives tool
 * details, an expandable body. A reveal request aimed at this card expands it.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.message.CardRevealRequest
import com.welterex.neo.frontend.chat.presentation.state.ToolCallUiState
import com.welterex.neo.plugin.engine.api.model.ToolKind
import com.welterex.neo.ui.foundation.card.ActivityCard
import com.welterex.neo.ui.foundation.card.ActivityCardVisuals
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
internal fun ToolCard(
    tool: ToolCallUiState,
    onAction: (ChatAction) -> Unit,
    toolDetails: (@Composable ToolDetailsScope.() -> Unit)?,
    toolDiffActions: (@Composable ToolDiffScope.() -> Unit)?,
    revealRequest: CardRevealRequest?,
) {
    var expanded by remember(tool.toolCallId) { mutableStateOf(false) }
    LaunchedEffect(revealRequest) {
        if (revealRequest != null) expanded = true
    }
    val diffScope = remember(tool.comparisons, onAction) { ToolDiffScope(tool.comparisons, onAction) }
    val detailsScope = remember(tool) { ToolDetailsScope(tool) }
    ActivityCard(
        visuals = ActivityCardVisuals(
            icon = tool.kind.iconKey(),
            iconAlpha = 0.55f,
            status = tool.activityStatusVisuals(),
        ),
        titleContent = {
            BasicText(
                text = toolDisplayTitle(tool) { target -> onAction(ChatAction.OpenToolPath(target)) },
                style = LocalTextStyle.current,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        },
        expanded = expanded,
        onExpandedChange = { expanded = it },
        trailingHeaderContent = toolDiffActions
            ?.takeIf { tool.comparisons.isNotEmpty() }
            ?.let { actions -> { diffScope.actions() } },
        expandedContent = toolDetails?.let { details -> { detailsScope.details() } },
    )
}

/** The icon a tool kind shows in its card and in exploration section headers. */
internal fun ToolKind.iconKey(): IconKey = when (this) {
    ToolKind.READ -> AllIconsKeys.Actions.MenuOpen
    ToolKind.EDIT -> AllIconsKeys.Actions.Edit
    ToolKind.DELETE -> AllIconsKeys.General.Delete
    ToolKind.MOVE -> AllIconsKeys.Actions.Forward
    ToolKind.SEARCH -> AllIconsKeys.Actions.Search
    ToolKind.EXECUTE -> AllIconsKeys.Actions.Execute
    ToolKind.THINK -> AllIconsKeys.General.ContextHelp
    ToolKind.FETCH -> AllIconsKeys.Actions.Download
    ToolKind.SWITCH_MODE -> AllIconsKeys.Actions.Refresh
    ToolKind.OTHER -> AllIconsKeys.Toolwindows.ToolWindowPalette
}

/** The status an exploration section shows while one of its tools is live: waiting wins over running. */
internal fun liveIndication(section: com.welterex.neo.frontend.chat.presentation.state.ToolRunItemUiState): ToolStatusIndication? {
    val indications = section.tools.mapNotNull { it.statusIndication() }
    return when {
        ToolStatusIndication.AWAITING_INPUT in indications -> ToolStatusIndication.AWAITING_INPUT
        ToolStatusIndication.RUNNING in indications -> ToolStatusIndication.RUNNING
        else -> null
    }
}
