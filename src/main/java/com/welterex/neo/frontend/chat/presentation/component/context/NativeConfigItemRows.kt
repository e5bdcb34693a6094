/*
 * Renders one config domain's inventory as a list of rows. NativeConfigItemRows maps each item to
 * a row state with nativeConfigRow and hands it to NativeConfigItemRow, which draws either a file
 * row (items with a path) or a dot, name and summary row. RowSummary, LabelText and statusColor
 * fill in that plain row's summary column and status dot. Edit controls appear only when the
 * config lists the domain as editable: otherwise onAction reaches the row as null and every
 * control block is skipped.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.presentation.action.AgentContextAction
import com.welterex.neo.frontend.chat.presentation.mapper.nativeConfigRow
import com.welterex.neo.frontend.chat.presentation.state.ConfigEditUiState
import com.welterex.neo.frontend.chat.presentation.state.NativeConfigRowLabel
import com.welterex.neo.frontend.chat.presentation.state.NativeConfigRowStatus
import com.welterex.neo.frontend.chat.presentation.state.NativeConfigRowUiState
import com.welterex.neo.frontend.chat.presentation.theme.AgentContextDefaults
import com.welterex.neo.plugin.backend.facade.inventory.NativeConfigItems
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItem
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItemDetail
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.dot.StatusDot
import com.welterex.neo.ui.foundation.text.QuietLine
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.NeoColors
import org.jetbrains.jewel.ui.component.Text

/** The column separator between a row's label and its value ("label · value"). */
private const val SUMMARY_SEPARATOR = " · "

/**
 * These tags are public so UI tests can find each kind of node. Both row shapes share the row tag,
 * so a test that counts rows sees items with and without a path alike.
 */
const val MANAGED_ITEM_ROW_TEST_TAG = "managedItemRow"
const val MANAGED_ITEM_NOTE_TEST_TAG = "managedItemNote"
const val MANAGED_ITEM_PROBLEM_TEST_TAG = "managedItemProblem"
const val MANAGED_ITEM_ROW_PROBLEM_TEST_TAG = "managedItemRowProblem"
const val MANAGED_ITEM_DOT_TEST_TAG = "managedItemDot"
const val MANAGED_ITEM_LABEL_TEST_TAG = "managedItemLabel"

/**
 * The rows of one config domain: each item's own row with its line-scoped problems under it, then
 * the domain-wide problems. Reads a nullable [config]: null, or a config that can't edit this
 * domain, collapses the controls, leaving read-only rows.
 */
@Suppress("LongMethod", "LongParameterList")
@Composable
fun NativeConfigItemRows(
    rows: NativeConfigItems,
    onOpen: (String) -> Unit,
    config: ConfigEditUiState?,
    onAction: (AgentContextAction) -> Unit,
) {
    // A domain the config can't edit is treated as absent, so every control block below collapses
    // to read-only.
    val required = config?.takeIf { rows.domain in it.editable }
    // The empty note shows only when there are neither items nor problems. A domain with problems
    // but no items shows just its problems, with no empty note above them.
    if (rows.items.isEmpty() && rows.problems.isEmpty()) {
        InventoryNote(stringResource("context.config.empty"), MANAGED_ITEM_NOTE_TEST_TAG)
    }
    // Items render in list order, and each row is built from the same required config, so every
    // row in a domain is either editable or read-only.
    rows.items.forEach { item ->
        val row = nativeConfigRow(rows.domain, item, required)
        // The Column keeps each item's problem lines directly under that item's row rather than
        // after the whole list.
        Column {
            // The item's own row (NativeConfigItemRow, below).
            NativeConfigItemRow(
                item = item,
                row = row,
                onOpen = onOpen,
                onAction = onAction.takeIf { required != null },
                domain = rows.domain,
            )
            // A line-scoped problem renders under its own row at the same indent as the name
            // (`start = dot size + dot spacing`).
            row.problems.forEach { problem ->
                QuietLine(
                    text = problem,
                    severity = Severity.Warning,
                    modifier =
                        Modifier
                            .padding(start = AgentContextDefaults.DotSize + AgentContextDefaults.DotSpacing)
                            .testTag(MANAGED_ITEM_ROW_PROBLEM_TEST_TAG),
                )
            }
        }
    }
    // Problems not tied to one item render after all rows.
    rows.problems.forEach { problem ->
        InventoryNote(problem, MANAGED_ITEM_PROBLEM_TEST_TAG)
    }
}

/**
 * An item with a path (`Rule` or `Skill`) renders through [InventoryFileRow], with a "go to"
 * button routed through [onOpen] followed by the config-edit controls when [onAction] is set.
 * An item without a path keeps the dot + name + summary row below.
 */
@Composable
private fun NativeConfigItemRow(
    item: NativeConfigItem,
    row: NativeConfigRowUiState,
    onOpen: (String) -> Unit,
    onAction: ((AgentContextAction) -> Unit)?,
    domain: NativeConfigDomain,
) {
    // Copying the detail into a local val lets the when branches smart-cast it to Rule or Skill
    // and read its path. The when has no else branch, so a new detail subtype will not compile
    // until it is sorted into one group or the other.
    val detail = item.detail
    val path: String? =
        when (detail) {
            is NativeConfigItemDetail.Rule -> detail.path
            is NativeConfigItemDetail.Skill -> detail.path
            is NativeConfigItemDetail.Mcp,
            is NativeConfigItemDetail.Provider,
            -> null
        }
    if (path != null) {
        // Unlike RowSummary, which shows the label or the detail, this joins both and drops
        // whichever is null. A label "Enabled" with detail "3 files" gives "Enabled · 3 files". A
        // lone detail appears unchanged, and an empty string results when both are null.
        val summary =
            listOfNotNull(row.label?.text?.asString(), row.detail)
                .joinToString(SUMMARY_SEPARATOR)
        InventoryFileRow(
            title = item.name,
            detail = summary,
            path = path,
            rowTestTag = MANAGED_ITEM_ROW_TEST_TAG,
            onOpen = onOpen,
            // The config-edit controls sit after this row's own go-to button, never instead of it.
            controls = {
                GoToButton(path = path, onOpen = onOpen)
                if (onAction != null) {
                    ConfigItemControls(onAction = onAction, domain = domain, item = item, row = row)
                }
            },
        )
        // Returning here keeps a path item from also drawing the plain dot row below.
        return
    }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(AgentContextDefaults.RowHeight)
                .testTag(MANAGED_ITEM_ROW_TEST_TAG),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rows without a status reserve no leading column at all.
        if (row.status != null) {
            // Only Unknown/Idle mark the dot as quiet.
            val quiet = row.status == NativeConfigRowStatus.Unknown || row.status == NativeConfigRowStatus.Idle
            // The dot colour comes from statusColor. The quiet flag is passed alongside it, so
            // Idle and Unknown share both the muted colour and the quiet styling.
            StatusDot(
                color = row.status.statusColor(),
                size = AgentContextDefaults.DotSize,
                outlined = quiet,
                modifier = Modifier.testTag(MANAGED_ITEM_DOT_TEST_TAG),
            )
            // This spacer exists only with the dot, so without a status the name starts at the
            // row's edge. Problem lines under the row still indent by dot size plus spacing.
            Spacer(Modifier.width(AgentContextDefaults.DotSpacing))
        }
        // With weight(1f) the name takes all leftover width and ellipsizes on one line, which
        // keeps the summary and controls pinned to the row's end.
        Text(
            text = rawText(item.name),
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // This gap always separates the name from the summary, even when RowSummary draws nothing.
        Spacer(Modifier.width(AgentContextDefaults.DotSpacing))
        RowSummary(row = row)
        // onAction is non-null only when the domain is editable, so read-only rows never reserve
        // the wider controls gap.
        if (onAction != null) {
            Spacer(Modifier.width(AgentContextDefaults.LabelControlsGap))
            ConfigItemControls(onAction = onAction, domain = domain, item = item, row = row)
        }
    }
}

/**
 * The summary column: the row's `label` if it has one (see [RowLabel]); otherwise a plain detail
 * line, muted so it never competes with the item name on its left.
 */
@Composable
private fun RowSummary(row: NativeConfigRowUiState) {
    val label = row.label
    val detail = row.detail
    // A label takes precedence over the detail. If both are null, the when matches no branch and
    // the summary column stays empty.
    when {
        label != null -> LabelText(label)
        detail != null ->
            Text(
                text = rawText(detail),
                color = mutedColor(),
                fontSize = AgentContextDefaults.RowFontSize,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
    }
}

/**
 * One resolved row [label][NativeConfigRowLabel], rendered through [RowLabel] with its severity,
 * its working flag and the label test tag.
 */
@Composable
private fun LabelText(label: NativeConfigRowLabel) {
    // The label's working flag drives RowLabel's working state, and its severity passes through
    // unchanged.
    RowLabel(
        text = label.text.asString(),
        severity = label.severity,
        modifier = Modifier.testTag(MANAGED_ITEM_LABEL_TEST_TAG),
        working = label.working,
    )
}

/**
 * The dot colour of a row status: Connected → success, Failed → error, NeedsAction → warning,
 * Off → disabled, Idle/Unknown → muted.
 */
@Composable
@ReadOnlyComposable
private fun NativeConfigRowStatus.statusColor(): Color =
    when (this) {
        // As a read-only composable, this only reads theme colours. Every status must be listed,
        // so a new status fails to compile until it is given a colour.
        NativeConfigRowStatus.Connected -> NeoColors.success
        NativeConfigRowStatus.Failed -> NeoColors.error
        NativeConfigRowStatus.NeedsAction -> NeoColors.warning
        NativeConfigRowStatus.Off -> NeoColors.disabled
        NativeConfigRowStatus.Idle,
        NativeConfigRowStatus.Unknown,
        -> mutedColor()
    }
