/*
 * Builds the Agents panel with Compose and Jewel components. The controller overload binds the
 * controller's methods once and passes them to the stateless overload. The stateless overload
 * draws everything from a `BackendBarUiState`: a header with refresh status, an optional
 * config-error card, a search field, the filtered agent list and an add-manually button.
 * `agentsSheet` registers this content as an overlay for the Agents route that opens from the top
 * edge. Only the search query lives inside the panel; every other value comes from the state and
 * the callbacks passed in.
 */
package com.welterex.neo.frontend.agent.presentation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue

import com.welterex.neo.frontend.agent.presentation.component.AddAgentManuallyButton
import com.welterex.neo.frontend.agent.presentation.component.AgentCardAvailability
import com.welterex.neo.frontend.agent.presentation.component.AgentList
import com.welterex.neo.frontend.agent.presentation.state.AgentRowAction
import com.welterex.neo.frontend.agent.presentation.theme.AgentsPanelDefaults
import com.welterex.neo.frontend.agent.presentation.viewmodel.AgentManagementController
import com.welterex.neo.frontend.chat.presentation.state.BackendBarUiState
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.ui.foundation.button.PanelRefreshButton
import com.welterex.neo.ui.foundation.card.ErrorCard
import com.welterex.neo.ui.foundation.disclosure.OpenEdge
import com.welterex.neo.ui.foundation.disclosure.OverlayHostScope
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.searchByText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.time.rememberRelativeTime

import kotlinx.collections.immutable.toImmutableList

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Test tag on the open Agents panel, for UI automation. */
const val AGENTS_PANEL_TEST_TAG = "agentsPanel"

/** Test tag for the Agents panel's search field. */
const val AGENTS_SEARCH_TEST_TAG = "agentsSearch"

/** Test tag on the Agents panel's refresh button. */
const val AGENTS_REFRESH_TEST_TAG = "agentsRefresh"

/** Test tag on the refresh spinner shown while an agent check runs. */
const val AGENTS_REFRESH_SPINNER_TEST_TAG = "agentsRefreshSpinner"

/**
 * The Agents panel driven by [controller]: each of the controller's actions
 * is bound once and handed to the stateless overload below.
 */
@Composable
public fun AgentsPanel(
    controller: AgentManagementController,
    state: BackendBarUiState,
    onOpenConfig: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Keying `remember` on the controller keeps the same function references across
    // recompositions, so the stateless panel gets equal parameters each time. A different
    // controller instance produces fresh references.
    val onAction = remember(controller) { controller::performAction }
    val onRefresh = remember(controller) { controller::refresh }
    val onRestoreConfig = remember(controller) { controller::restoreInitialDefaults }
    val onOpenEntry = remember(controller) { controller::openEntry }
    val onOpenInstallGuide = remember(controller) { controller::openInstallGuide }
    AgentsPanel(
        state = state,
        onAction = onAction,
        onOpenConfig = onOpenConfig,
        onRefresh = onRefresh,
        onSelect = onSelect,
        onOpenInstallGuide = onOpenInstallGuide,
        onOpenEntry = onOpenEntry,
        onRestoreConfig = onRestoreConfig,
    )
}

/**
 * Opens the Agents panel as a top-anchored overlay for [PanelRoute.Agents],
 * capped at [AgentsPanelDefaults.MaxHeight].
 */
public fun OverlayHostScope<PanelRoute>.agentsSheet(content: @Composable ColumnScope.() -> Unit) {
    // The positional arguments are, in order: route, opening edge, test tag and maximum height.
    // The caller's column content is passed through unchanged.
    overlay(
        PanelRoute.Agents,
        OpenEdge.Top,
        AGENTS_PANEL_TEST_TAG,
        AgentsPanelDefaults.MaxHeight,
        content = content,
    )
}

/**
 * Stateless Agents panel: header with refresh, the config-error card, the
 * search field, and the filtered agent list.
 */
@Composable
public fun AgentsPanel(
    state: BackendBarUiState,
    onAction: (String, AgentRowAction) -> Unit,
    onOpenConfig: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    onRestoreConfig: () -> Unit = {},
    onOpenEntry: (String) -> Unit = {},
    onSelect: (String) -> Unit = {},
    onOpenInstallGuide: (String) -> Unit = {},
) {
    val colors = JewelTheme.globalColors

    // The search query is local state of the panel.
    var query by remember { mutableStateOf(TextFieldValue()) }
    // The label is resolved once here and captured by the semantics block on the text field. This
    // lets screen readers announce the same text the placeholder shows.
    val searchLabel = stringResource("agents.search")
    // The requester must be attached to the text field through `focusRequester` below, or the
    // focus request in the effect has no target.
    val searchFocus = remember { FocusRequester() }
    // Keyed on `Unit`, so it runs only when the panel first enters composition. The search field
    // takes focus each time the panel opens, but not on later recompositions.
    LaunchedEffect(Unit) { searchFocus.requestFocus() }

    // Children stack in this order: header, optional error card, search field, no-match note,
    // agent list, add button.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(vertical = AgentsPanelDefaults.SectionVerticalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header reads only the checking fields of the state and the refresh callback.
        AgentsHeader(state, onRefresh)
        // Copying the property into a local lets Kotlin smart-cast it to non-null when it is
        // passed as the card's description below.
        val configError = state.agentsConfigError
        // A broken agent config shows an error card with two remediations:
        // open the config to fix it, or restore the defaults.
        if (configError != null) {
            ErrorCard(
                title = stringResource("agents.config.error"),
                modifier = Modifier.padding(bottom = AgentsPanelDefaults.HeaderBottomPadding),
                detail = configError,
            ) {
                // Both links only forward to callbacks. `onRestoreConfig` defaults to a no-op when
                // the stateless overload is used directly.
                Link(stringResource("agents.config.edit"), onClick = onOpenConfig)
                Link(stringResource("agents.config.restore"), onClick = onRestoreConfig)
            }
        }
        // The query is held as a `TextFieldValue`, so cursor and selection survive recomposition.
        // Only its text is used for matching.
        TextField(
            value = query,
            onValueChange = { query = it },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = AgentsPanelDefaults.SectionVerticalPadding)
                    .focusRequester(searchFocus)
                    .semantics { contentDescription = searchLabel }
                    .testTag(AGENTS_SEARCH_TEST_TAG),
            placeholder = AgentsSearchPlaceholder,
            leadingIcon = { Icon(AllIconsKeys.Actions.Search, contentDescription = null) },
        )
        // Match the rows by label and keep each row's match for highlighting.
        val matched = state.agentRows.searchByText(query.text) { it.label }
        // Maps each matched row's id to its match, so `matchOf` can look up highlighting by id. If
        // two rows share an id, `associate` keeps the later one.
        val matchById = matched.associate { it.item.id to it.match }
        // The note appears whenever nothing matches, including when there are no agent rows at
        // all. The list below is still composed, with an empty list.
        if (matched.isEmpty()) {
            Text(
                stringResource("agents.noMatch"),
                modifier =
                    Modifier.padding(
                        top = AgentsPanelDefaults.NoteTopPadding,
                        bottom = AgentsPanelDefaults.NoteBottomPadding,
                    ),
                color = colors.text.info,
                fontSize = AgentsPanelDefaults.RowFontSize,
            )
        }
        // Only matched rows are shown. `selectedId` comes straight from state, so a selected row
        // that the filter hides is simply not rendered.
        AgentList(
            cards = matched.map { it.item }.toImmutableList(),
            selectedId = state.selectedId,
            onClick = onSelect,
            onAction = onAction,
            onOpenInstallGuide = onOpenInstallGuide,
            availability = { row ->
                if (state.canSelect && row.inSelector) {
                    // A row can be selected only if both the panel allows selection and the row is
                    // in the selector. For example, `canSelect` = false makes every row `FIXED`,
                    // whatever its `inSelector` value.
                    AgentCardAvailability.SELECTABLE
                } else {
                    AgentCardAvailability.FIXED
                }
            },
            onOpenEntry = onOpenEntry,
            titleMatch = { row -> matchById[row.id] },
        )
        // Reuses `onOpenConfig`, so adding an agent by hand opens the same config as the error
        // card's edit link.
        AddAgentManuallyButton(
            onClick = onOpenConfig,
            modifier = Modifier.padding(top = AgentsPanelDefaults.RowSurfaceGap),
        )
    }
}

/**
 * Title row of the panel: the section title on the left and a refresh button on the right. The
 * button's label summarizes the last agent check.
 */
@Composable
private fun AgentsHeader(
    state: BackendBarUiState,
    onRefresh: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    top = AgentsPanelDefaults.HeaderTopPadding,
                    bottom = AgentsPanelDefaults.HeaderBottomPadding,
                ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` lets the title take all spare width, which pushes the refresh button to the
        // end of the row.
        Text(
            stringResource("agents.section.title"),
            modifier = Modifier.weight(1f),
            color = JewelTheme.globalColors.text.info,
            fontSize = AgentsPanelDefaults.HeaderFontSize,
            fontWeight = FontWeight.SemiBold,
        )
        // Computed before the `when` so the failed and checked labels can both insert the same
        // relative time.
        val lastChecked = rememberRelativeTime(state.checkedAt)
        // Branch order sets priority: checking, then failed, then checked. For example, `checking`
        // = true with `checkFailed` = true still shows the checking label. The plain refresh label
        // appears only when there is no timestamp and no failure.
        val refreshLabel: UiText =
            when {
                state.checking -> UiText.Resource("agents.refresh.checking")
                state.checkFailed -> UiText.Resource("agents.refresh.failed", listOf(lastChecked))
                state.checkedAt != null -> UiText.Resource("agents.refresh.checked", listOf(lastChecked))
                else -> UiText.Resource("agents.refresh")
            }
        // The label is resolved to a string here. The checking and failed flags are also passed,
        // so the button can show its spinner, tagged for tests, while a check runs.
        PanelRefreshButton(
            label = refreshLabel.asString(),
            checking = state.checking,
            failed = state.checkFailed,
            onClick = onRefresh,
            checkingTestTag = AGENTS_REFRESH_SPINNER_TEST_TAG,
            modifier = Modifier.testTag(AGENTS_REFRESH_TEST_TAG),
        )
    }
}
