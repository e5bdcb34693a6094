/*
 * Renders the MCP servers part of the agent context panel. McpServersSection either hands
 * everything to the shared InventorySection or, when a JetBrains MCP row is given, builds its own
 * column: first the JetBrains row, then the inventory content with that server filtered out by
 * name, then the config additions. Server rows share one layout: a status dot, a single-line
 * ellipsized name that takes the spare width, and a trailing label. The test tag constants and
 * MCP_TAGS give these elements stable handles for UI tests. Refresh is a no-op in both paths.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.frontend.chat.domain.model.mcp.JetBrainsMcpRow
import com.welterex.neo.frontend.chat.presentation.action.AgentContextAction
import com.welterex.neo.frontend.chat.presentation.state.ConfigEditUiState
import com.welterex.neo.frontend.chat.presentation.theme.AgentContextDefaults
import com.welterex.neo.plugin.backend.facade.inventory.McpServers
import com.welterex.neo.plugin.backend.facade.mcp.McpServer
import com.welterex.neo.plugin.backend.facade.mcp.McpServerStatus
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.button.HoverRevealButton
import com.welterex.neo.ui.foundation.dot.StatusDot
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.NeoColors
import com.welterex.neo.ui.foundation.tooltip.WithTooltip
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * UI tests match on these string values, so a changed value must also change in any test that uses
 * the literal instead of the constant.
 */
internal const val MCP_REFRESH_TEST_TAG = "mcpRefresh"
internal const val MCP_REFRESH_SPINNER_TEST_TAG = "mcpRefreshSpinner"
internal const val MCP_ROW_TEST_TAG = "mcpServerRow"
internal const val MCP_SKELETON_TEST_TAG = "mcpSkeletonRow"
internal const val MCP_NOTE_TEST_TAG = "mcpNote"
internal const val MCP_JETBRAINS_ROW_TEST_TAG = "mcpJetBrainsRow"
internal const val MCP_JETBRAINS_INSTALL_TEST_TAG = "mcpJetBrainsInstall"
internal const val MCP_JETBRAINS_PROGRESS_TEST_TAG = "mcpJetBrainsProgress"
internal const val MCP_JETBRAINS_ERROR_TEST_TAG = "mcpJetBrainsError"
internal const val MCP_JETBRAINS_REOPEN_TEST_TAG = "mcpJetBrainsNewChats"

/**
 * The two messages are passed by position, so their order must follow the parameter order of
 * InventorySectionText.
 */
private val MCP_TEXT = InventorySectionText(
    UiText.Resource("context.mcp.notSupported"),
    UiText.Resource("context.mcp.unavailable"),
)

/**
 * The same tag set is passed on both render paths, so the refresh control, spinner, note and
 * skeleton rows carry MCP tags either way.
 */
internal val MCP_TAGS = InventorySectionTags(
    refresh = MCP_REFRESH_TEST_TAG,
    spinner = MCP_REFRESH_SPINNER_TEST_TAG,
    note = MCP_NOTE_TEST_TAG,
    skeleton = MCP_SKELETON_TEST_TAG,
)

/**
 * MCP servers section. Without [jetBrainsMcp] it is a plain [InventorySection]; with it, the
 * JetBrains MCP row comes first, followed by the other servers from [state] and, when the MCP
 * domain is editable in [config], the config additions.
 */
@Composable
fun McpServersSection(
    state: InventoryState,
    modifier: Modifier = Modifier,
    jetBrainsMcp: JetBrainsMcpRow? = null,
    onSetUpJetBrainsMcp: () -> Unit = {},
    config: ConfigEditUiState? = null,
    onAction: (AgentContextAction) -> Unit = {},
) {
    // With no JetBrains row, the shared section handles padding and layout, and it adds the config
    // additions itself because domain is passed.
    if (jetBrainsMcp == null) {
        InventorySection(
            text = MCP_TEXT,
            tags = MCP_TAGS,
            state = state,
            onOpen = {},
            modifier = modifier,
            config = config,
            onAction = onAction,
            domain = NativeConfigDomain.Mcp,
        )
        // Without this early return, the custom column below would also be composed, so the
        // section would render twice.
        return
    }

    Column(
        modifier
            .fillMaxWidth()
            .padding(vertical = AgentContextDefaults.SectionVerticalPadding),
    ) {
        // The JetBrains row always comes first, whatever the inventory state is.
        JetBrainsMcpServerRow(jetBrainsMcp, onSetUpJetBrainsMcp)
        // Filtering keeps a listed JetBrains server from showing twice. For example, servers [jb,
        // a] with name jb show the jb row followed by a. When the filter returns null, the list
        // pane is skipped entirely.
        withoutServer(state, jetBrainsMcp.name)?.let { others ->
            InventoryContent(
                text = MCP_TEXT,
                tags = MCP_TAGS,
                state = others,
                onOpen = {},
                config = config,
                onAction = onAction,
            )
        }
        // InventoryContent gets no domain, so the additions are added here, and only when
        // Mcp is in the editable set.
        if (config != null && NativeConfigDomain.Mcp in config.editable) {
            ConfigAdditions(NativeConfigDomain.Mcp, config, onAction)
        }
    }
}

/**
 * [state] without the server named [name]. States that hold no server list pass through unchanged;
 * returns null when no other servers remain, so there is no empty list pane beneath the row.
 */
private fun withoutServer(state: InventoryState, name: String): InventoryState? {
    // Any state other than Rows, such as loading or error states, is returned as is so that
    // InventoryContent still renders it.
    val rows = state as? InventoryState.Rows ?: return state
    // A Rows state whose payload is not McpServers is also returned unchanged.
    val servers = rows.rows as? McpServers ?: return state
    // The name match is exact and case-sensitive, and it drops every server with that name, not
    // only the first.
    val others = servers.servers.filter { it.name != name }
    // copy keeps the other fields of Rows and swaps only the server list. Filtering [jb] by jb
    // leaves nothing, so the function returns null.
    return if (others.isEmpty()) null else rows.copy(rows = McpServers(servers = others))
}

/** One row per MCP server; an empty-state note when there are none. */
@Composable
internal fun ServerRows(rows: McpServers) {
    if (rows.servers.isEmpty()) {
        InventoryNote(stringResource("context.mcp.empty"), MCP_NOTE_TEST_TAG)
        return
    }
    // Rows appear in list order, with no sorting.
    rows.servers.forEach { ServerRow(it) }
}

/**
 * The JetBrains MCP row: a listed server renders as a regular server row (with a reopen hint for
 * [JetBrainsMcpRow.ReopenToUse]); the other shapes show the name followed by an install button, a
 * progress indicator or an error label.
 */
@Composable
private fun JetBrainsMcpServerRow(row: JetBrainsMcpRow, onSetUp: () -> Unit) {
    // Listed and ReopenToUse carry a real McpServer, so they reuse ServerRow and show its real
    // status. The other states have no server, so they are built inline.
    when (row) {
        is JetBrainsMcpRow.Listed -> ServerRow(row.server)
        is JetBrainsMcpRow.ReopenToUse ->
            ServerRow(row.server, hint = stringResource("context.mcp.reopenToUse"))
        else -> Row(
            Modifier
                .fillMaxWidth()
                .height(AgentContextDefaults.RowHeight)
                .testTag(MCP_JETBRAINS_ROW_TEST_TAG),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no server yet, the status is shown as UNKNOWN, which draws a muted ring.
            McpStatusDot(McpServerStatus.UNKNOWN)
            Spacer(Modifier.width(AgentContextDefaults.DotSpacing))
            // weight(1f) lets the name fill the spare width, which pushes the trailing control to
            // the end of the row.
            Text(rawText(row.name), Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The trailing control is chosen by state. SettingUp shows a spinner twice the dot
            // size.
            when (row) {
                is JetBrainsMcpRow.NotSetUp -> InstallButton(onSetUp)
                is JetBrainsMcpRow.SettingUp -> CircularProgressIndicator(
                    Modifier.size(
                        AgentContextDefaults.DotSize * 2,
                    ).testTag(MCP_JETBRAINS_PROGRESS_TEST_TAG),
                )
                is JetBrainsMcpRow.Failed -> {
                    // A failed setup shows the error next to a retry button, and that button calls
                    // the same onSetUp as the first install.
                    ErrorLabel(stringResource("context.mcp.jetbrains.setupFailed"))
                    Spacer(Modifier.width(AgentContextDefaults.LabelControlsGap))
                    InstallButton(onSetUp)
                }
                is JetBrainsMcpRow.PluginAbsent ->
                    ErrorLabel(stringResource("context.mcp.jetbrains.pluginMissing"))
                is JetBrainsMcpRow.Unsupported ->
                    ErrorLabel(stringResource("context.mcp.jetbrains.unsupported"))
                // Handled by the outer branches.
                is JetBrainsMcpRow.Listed, is JetBrainsMcpRow.ReopenToUse -> Unit
            }
        }
    }
}

/** The install button of the JetBrains MCP row, with a tooltip. */
@Composable
private fun InstallButton(onClick: () -> Unit) {
    // The tooltip wraps the whole button, so hovering the button shows the install explanation.
    WithTooltip(tooltip = { Text(stringResource("context.mcp.jetbrains.installTooltip")) }) {
        // The Button role is set explicitly in semantics, next to the install test tag.
        HoverRevealButton(
            stringResource("context.mcp.jetbrains.install"),
            onClick,
            modifier = Modifier
                .semantics { role = Role.Button }
                .testTag(MCP_JETBRAINS_INSTALL_TEST_TAG),
        ) {
            // The icon has no content description because the button text already labels it.
            Icon(AllIconsKeys.General.Add, contentDescription = null)
        }
    }
}

/**
 * An error-severity row label. Failed, PluginAbsent and Unsupported all share one test tag, so
 * tests tell them apart by text, not by tag.
 */
@Composable
private fun ErrorLabel(text: String) {
    RowLabel(
        text = text,
        severity = Severity.Error,
        modifier = Modifier.testTag(MCP_JETBRAINS_ERROR_TEST_TAG),
    )
}

/**
 * One server row: a status dot, the name, and a trailing label. A non-null hint replaces the
 * status label.
 */
@Composable
private fun ServerRow(row: McpServer, hint: String? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(AgentContextDefaults.RowHeight)
            .testTag(MCP_ROW_TEST_TAG),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        McpStatusDot(row.status)
        Spacer(Modifier.width(AgentContextDefaults.DotSpacing))
        Text(rawText(row.name), Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
        // Only ReopenToUse passes a hint, so the reopen tag is only present on that row.
        if (hint != null) {
            RowLabel(hint, Severity.Neutral, Modifier.testTag(MCP_JETBRAINS_REOPEN_TEST_TAG))
        } else {
            // The status label has no test tag, unlike the hint.
            RowLabel(getLabel(row.status).asString(), Severity.Neutral)
        }
    }
}

/**
 * A status indicator colored by [status]; `UNKNOWN` renders as a muted ring, the rest as filled
 * [StatusDot]s.
 */
@Composable
private fun McpStatusDot(status: McpServerStatus) {
    // This when is an expression over the enum, so a new status fails to compile until it is
    // mapped here and in getLabel.
    val color: Color = when (status) {
        McpServerStatus.CONNECTED -> NeoColors.success
        McpServerStatus.FAILED -> NeoColors.error
        McpServerStatus.NEEDS_AUTHENTICATION -> NeoColors.warning
        McpServerStatus.DISABLED -> NeoColors.disabled
        // The muted color is resolved at composition time, not from a fixed palette entry.
        McpServerStatus.UNKNOWN -> mutedColor()
    }

    // Only UNKNOWN draws a ring. Every other status draws a filled dot of the same size.
    StatusDot(
        color = color,
        size = AgentContextDefaults.DotSize,
        outlined = status == McpServerStatus.UNKNOWN,
    )
}

/** [McpServerStatus] → localized display label. */
private fun getLabel(status: McpServerStatus): UiText = when (status) {
    McpServerStatus.CONNECTED -> UiText.Resource("context.mcp.status.connected")
    McpServerStatus.FAILED -> UiText.Resource("context.mcp.status.failed")
    // NEEDS_AUTHENTICATION uses the "unauthorized" key, so the enum name and the resource key
    // differ here.
    McpServerStatus.NEEDS_AUTHENTICATION -> UiText.Resource("context.mcp.status.unauthorized")
    McpServerStatus.DISABLED -> UiText.Resource("context.mcp.status.disabled")
    McpServerStatus.UNKNOWN -> UiText.Resource("context.mcp.status.unknown")
}
