/*
 * Draws one selectable agent card with three parts: a leading icon with an optional status dot,
 * the card body, and a trailing row of action pills. AgentCard passes the BackendOptionUiState to
 * SelectableCard and fills the leading slot with AgentCardLeading and the trailing slot with
 * AgentCardActions. The pills change no state here. They report back through onAction,
 * onOpenInstallGuide or onOpenEntry. Each pill's icon and label key come from a mapping on
 * AgentRowAction, and the test-tag helpers build tags keyed by agent id.
 */
package com.welterex.neo.frontend.agent.presentation.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.welterex.neo.agent.maintenance.operation.AgentOperationKind
import com.welterex.neo.frontend.agent.presentation.state.AgentActionResult
import com.welterex.neo.frontend.agent.presentation.state.AgentDetailsUiState
import com.welterex.neo.frontend.agent.presentation.state.AgentInstallState
import com.welterex.neo.frontend.agent.presentation.state.AgentRowAction
import com.welterex.neo.frontend.agent.presentation.state.BackendOptionUiState
import com.welterex.neo.frontend.agent.presentation.theme.AgentsPanelDefaults
import com.welterex.neo.ui.foundation.card.CardSelection
import com.welterex.neo.ui.foundation.card.SelectableCard
import com.welterex.neo.ui.foundation.prompt.PromptBackendStatus
import com.welterex.neo.ui.foundation.prompt.PromptBackendStatusDot
import com.welterex.neo.ui.foundation.text.TextMatch
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.stringResource

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * A null onClick is handed unchanged to SelectableCard. selected is wrapped in CardSelection, and
 * enabled reaches only cardContent, not the action pills.
 */
@Composable
fun AgentCard(
    card: BackendOptionUiState,
    selected: Boolean,
    enabled: Boolean,
    onClick: (() -> Unit)?,
    onAction: (AgentRowAction) -> Unit,
    onOpenInstallGuide: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenEntry: (() -> Unit)? = null,
    showStatusDot: Boolean = true,
    titleMatch: TextMatch? = null,
    ) {
    val details = card.details
    SelectableCard(
        content = card.cardContent(enabled, titleMatch),
        onClick = onClick,
        modifier = modifier,
        selection = CardSelection(selected),
        leading = {
            AgentCardLeading(
                card = card,
                showStatusDot = showStatusDot,
            )
        },
        {
            // card.id is passed so each card's open-entry pill gets its own test tag.
            AgentCardActions(
                id = card.id,
                details = details,
                onAction = onAction,
                onOpenInstallGuide = onOpenInstallGuide,
                onOpenEntry = onOpenEntry,
            )
        },
    )
}

@Composable
private fun AgentCardLeading(
    card: BackendOptionUiState,
    showStatusDot: Boolean,
    ) {
    val details = card.details
    Row(
        horizontalArrangement = Arrangement.spacedBy(AgentsPanelDefaults.DotSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When details.icon is null, the generic plugin node icon is shown. The tint is the info
        // text colour at 72% opacity.
        Icon(
            key = details.icon?.iconKey() ?: AllIconsKeys.Nodes.Plugin,
            contentDescription = null,
            modifier = Modifier.size(AgentsPanelDefaults.CardIconSize),
            tint = JewelTheme.globalColors.text.info.copy(alpha = AgentsPanelDefaults.CardIconAlpha),
        )
        // With showStatusDot false, no dot or spinner is drawn, so the row holds only the icon.
        if (showStatusDot) AgentCardStatusDot(card)
    }
}

@Composable
private fun AgentCardStatusDot(card: BackendOptionUiState) {
    // The status is mapped once and used for both the accessibility description and the spinner
    // choice. This keeps the description correct while the spinner is shown.
    val status = card.status.dotStatus()
    val descriptionText = status.description().asString()
    // The Box has a fixed dot size, so swapping between spinner and dot does not shift the layout.
    Box(
        modifier =
            Modifier
                .size(AgentsPanelDefaults.DotSize)
                .semantics { contentDescription = descriptionText },
        contentAlignment = Alignment.Center,
    ) {
        // Example: install CHECKING with status NotInstalled shows the spinner. The same install
        // state with any status other than Disconnected or NotInstalled shows the dot.
        if (card.details.showInstallProgress(status)) {
            CircularProgressIndicator(Modifier.size(AgentsPanelDefaults.DotSize))
        } else {
            PromptBackendStatusDot(status)
        }
    }
}

// A spinner replaces the dot while a check or update runs on an agent that is not usable yet.
private fun AgentDetailsUiState.showInstallProgress(status: PromptBackendStatus): Boolean =
    install in setOf(AgentInstallState.CHECKING, AgentInstallState.UPDATING) &&
        status in setOf(PromptBackendStatus.Disconnected, PromptBackendStatus.NotInstalled)

@Composable
private fun AgentCardActions(
    id: String,
    details: AgentDetailsUiState,
    onAction: (AgentRowAction) -> Unit,
    onOpenInstallGuide: () -> Unit,
    onOpenEntry: (() -> Unit)?,
    ) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AgentsPanelDefaults.RowActionSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The open-entry pill appears only when a callback is given, and it is tagged as
        // agentOpenEntry:<id>.
        if (onOpenEntry != null) {
            LocatePill(
                stringResource("agents.card.openEntry"),
                onOpenEntry,
                Modifier.testTag(agentOpenEntryTestTag(id)),
            )
        }
        // The install-guide pill always comes before the action pills.
        if (details.installGuide) {
            InstallBackendPill(
                onClick = onOpenInstallGuide,
                label = stringResource("agents.card.installGuide"),
                icon = AllIconsKeys.Ide.External_link_arrow,
            )
        }
        // One pill is drawn per action, in list order. An empty list leaves only the optional
        // pills.
        details.actions.forEach { action ->
            InstallBackendPill(
                onClick = { onAction(action) },
                label = stringResource(action.labelKey(details)),
                icon = action.icon(),
            )
        }
    }
}

/**
 * Both this when and labelKey are exhaustive, so adding an AgentRowAction entry means updating
 * both.
 */
private fun AgentRowAction.icon(): IconKey = when (this) {
    AgentRowAction.INSTALL -> AllIconsKeys.Actions.Download
    AgentRowAction.CONFIGURE -> AllIconsKeys.General.Add
    AgentRowAction.UPDATE -> AllIconsKeys.Actions.Refresh
    AgentRowAction.CANCEL -> AllIconsKeys.Actions.Cancel
}

private fun AgentRowAction.labelKey(details: AgentDetailsUiState): String = when (this) {
    // The install pill reads as retry after a failed or cancelled install.
    AgentRowAction.INSTALL -> if (details.retriesInstall()) "agents.action.retry" else "agents.action.install"
    AgentRowAction.CONFIGURE -> "agents.action.add"
    AgentRowAction.UPDATE -> "agents.action.update"
    AgentRowAction.CANCEL -> "agents.action.cancel"
}

/**
 * Any Failed result counts here, whatever the operation. A Cancelled result counts only when it
 * equals Cancelled(INSTALL), so Cancelled(UPDATE) keeps the plain install label.
 */
private fun AgentDetailsUiState.retriesInstall(): Boolean =
    result is AgentActionResult.Failed ||
        result == AgentActionResult.Cancelled(AgentOperationKind.INSTALL)

/**
 * Builds the tag as a prefix plus the raw id, e.g. id "a1" gives "agentRow:a1".
 */
fun agentRowTestTag(id: String): String = "agentRow:$id"

/**
 * Uses the same pattern as the row tag, e.g. id "a1" gives "agentOpenEntry:a1". AgentCardActions
 * applies it to the open-entry pill.
 */
fun agentOpenEntryTestTag(id: String): String = "agentOpenEntry:$id"
