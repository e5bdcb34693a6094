/*
 * Shows the agent context panel, with one section each for MCP servers, rules and skills. The
 * stateful overloads collect the view model's state and pass it, together with its dispatch
 * function, to stateless overloads. The header draws the tab row and, on the MCP tab, a refresh
 * button. The body shows one section inside an animated expansion driven by an AgentContextSwitch.
 * Picking a tab only sends SelectTab, while the section that appears is read from switch.shown.
 * agentContextSheet mounts a header and content pair as a top-edge overlay.
 */
package com.welterex.neo.frontend.chat.presentation.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.zIndex
import com.welterex.neo.frontend.chat.presentation.action.AgentContextAction
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.context.MCP_TAGS
import com.welterex.neo.frontend.chat.presentation.component.context.InventoryRefreshButton
import com.welterex.neo.frontend.chat.presentation.component.context.McpServersSection
import com.welterex.neo.frontend.chat.presentation.component.context.RulesSection
import com.welterex.neo.frontend.chat.presentation.component.context.SectionDivider
import com.welterex.neo.frontend.chat.presentation.component.context.SkillsSection
import com.welterex.neo.frontend.chat.presentation.state.AgentContextTab
import com.welterex.neo.frontend.chat.presentation.state.AgentContextUiState
import com.welterex.neo.frontend.chat.presentation.theme.AgentContextDefaults
import com.welterex.neo.frontend.chat.presentation.viewmodel.AgentContextViewModel
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.ui.foundation.disclosure.OpenEdge
import com.welterex.neo.ui.foundation.disclosure.OverlayHostScope
import com.welterex.neo.ui.foundation.motion.Motion
import com.welterex.neo.ui.foundation.tabs.DividedTabs
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.component.Text

/**
 * Built once from the enum entries, so the tabs always appear in declaration order, and an
 * immutable list gives DividedTabs a stable argument across recompositions.
 */
private val TABS: ImmutableList<AgentContextTab> = AgentContextTab.entries.toImmutableList()

internal const val CONTEXT_PANEL_TEST_TAG = "agentContextPanel"

/** Thin state-collecting shell around the stateless [AgentContextHeader]. */
@Composable
internal fun AgentContextHeader(agentContext: AgentContextViewModel, switch: AgentContextSwitch) {
    // collectAsState recomposes this shell whenever the view model emits new state, and the
    // delegate reads the latest value.
    val state by agentContext.state.collectAsState()
    AgentContextHeader(state, switch, agentContext::dispatch)
}

/** Body shell: keeps the inventory loaded, then seams to the shared [AgentContextBody]. */
@Composable
internal fun AgentContextPanel(agentContext: AgentContextViewModel, switch: AgentContextSwitch) {
    val state by agentContext.state.collectAsState()
    // Keyed on the view model, so loading restarts only when a different instance is passed, and
    // the coroutine is cancelled when the panel leaves composition.
    LaunchedEffect(agentContext) { agentContext.keepInventoryLoaded() }
    AgentContextBody(state, switch, agentContext::dispatch)
}

/** Stateless tab row — the fixed part of the combined panel. No inventory load. */
@Composable
internal fun AgentContextHeader(
    state: AgentContextUiState,
    switch: AgentContextSwitch,
    onAction: (AgentContextAction) -> Unit,
) {
    // zIndex(1f) draws the header above siblings that keep the default zero, such as body content
    // while it animates.
    Column(Modifier.fillMaxWidth().zIndex(1f)) {
        AgentContextTabRow(state, switch, onAction)
        SectionDivider(Modifier.padding(top = AgentContextDefaults.TabContentGap))
    }
}

@Composable
private fun AgentContextTabRow(
    state: AgentContextUiState,
    switch: AgentContextSwitch,
    onAction: (AgentContextAction) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(top = AgentContextDefaults.TabRowTopPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the pills all remaining width, which pushes the refresh button to the
        // row's end.
        TabPills(state.selected, onAction, Modifier.weight(1f))
        // This checks switch.shown rather than state.selected, so the refresh button follows the
        // section actually on screen.
        if (switch.shown == AgentContextTab.MCP) {
            InventoryRefreshButton(
                MCP_TAGS,
                state.mcp,
            ) { onAction(AgentContextAction.RefreshMcp) }
        }
    }
}

/** Segment row over [TABS]; selecting the current tab again does nothing. */
@Composable
private fun TabPills(
    selected: AgentContextTab,
    onAction: (AgentContextAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        // Clicking the tab that is already active dispatches nothing, so the reducer never sees a
        // no-op SelectTab.
        val onSelect: (AgentContextTab) -> Unit = { tab ->
            if (tab != selected) onAction(AgentContextAction.SelectTab(tab))
        }
        DividedTabs(
            tabs = TABS,
            selected = selected,
            onSelect = onSelect,
            dividerColor = LocalContentColor.current.copy(alpha = 0.30f),
            testTag = ::tabTestTag,
            label = ComposableSingletonsAgentContextPanel.tabLabelLambda,
        )
    }
}

/** State-only shell: derives the switch from reduced state, then seams into the pure core. */
@Composable
internal fun AgentContextBody(state: AgentContextUiState, onAction: (ChatAction) -> Unit = {}) =
    AgentContextBody(state, rememberAgentContextSwitch(state.selected), onAction)

/**
 * Pure core: renders the shown section only, selected by `shown`. Composes just the
 * expandable body — [AgentContextHeader] renders the tabs in the fixed header.
 */
@Composable
internal fun AgentContextBody(
    state: AgentContextUiState,
    switch: AgentContextSwitch,
    onAction: (AgentContextAction) -> Unit,
) {
    // One callback is shared by the rules and skills sections, and each opened path becomes an
    // OpenFile action.
    val onOpen: (String) -> Unit = { path -> onAction(AgentContextAction.OpenFile(path)) }
    // Own the panel's focus surface: focus is requested here as the panel opens.
    val focus = remember { FocusRequester() }
    // With Unit as the key, focus is requested once when the body enters composition, not again on
    // each recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // The requester is attached before focusable(), so requestFocus targets this Box's own focus
    // node.
    Box(Modifier.focusRequester(focus).focusable()) {
        // switch.expansion drives enter and exit, and the Top alignment makes the content grow and
        // shrink from its top edge downward.
        AnimatedVisibility(
            visibleState = switch.expansion,
            // clipToBounds keeps the content inside its bounds while it expands and shrinks.
            modifier =
                Modifier.padding(top = AgentContextDefaults.TabContentGap).clipToBounds(),
            enter = expandVertically(Motion.medium(), Alignment.Top),
            exit = shrinkVertically(Motion.medium(), Alignment.Top),
        ) {
            // This when is exhaustive over AgentContextTab, so a new tab needs a branch here and
            // in tabLabelKey.
            when (switch.shown) {
                AgentContextTab.MCP ->
                    McpServersSection(
                        state.mcp,
                        jetBrainsMcp = state.jetBrainsMcp,
                        onSetUpJetBrainsMcp = {
                            onAction(AgentContextAction.SetUpJetBrainsMcp)
                        },
                        config = state.config,
                        onAction = onAction,
                    )
                AgentContextTab.RULES ->
                    RulesSection(state.rules, onOpen, config = state.config, onAction = onAction)
                AgentContextTab.SKILLS ->
                    SkillsSection(state.skills, onOpen, config = state.config, onAction = onAction)
            }
        }
    }
}

/**
 * Returns a key string, not display text; the tab label resolves it (tabLabelLambda).
 */
internal fun tabLabelKey(tab: AgentContextTab): String =
    when (tab) {
        AgentContextTab.MCP -> "context.tab.mcp"
        AgentContextTab.RULES -> "context.tab.rules"
        AgentContextTab.SKILLS -> "context.tab.skills"
    }

/**
 * Built from the enum constant's name, so MCP gives "agentContextTab-MCP", and renaming a constant
 * changes its test tag.
 */
internal fun tabTestTag(tab: AgentContextTab): String = "agentContextTab-${tab.name}"

/**
 * Mounts the MCP / Rules / Skills panel as a top-edge overlay, with [header] as the
 * fixed header and [content] below it.
 */
internal fun OverlayHostScope<PanelRoute>.agentContextSheet(
    header: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The overlay is registered under PanelRoute.AgentContext, opens from the top edge, and its
    // height is capped at AgentContextDefaults.MaxHeight.
    overlay(
        PanelRoute.AgentContext,
        OpenEdge.Top,
        CONTEXT_PANEL_TEST_TAG,
        maxHeight = AgentContextDefaults.MaxHeight,
        header = header,
        content = content,
    )
}
