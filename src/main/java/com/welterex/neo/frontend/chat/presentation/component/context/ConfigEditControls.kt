/*
 * Renders the edit controls for native config items and turns user input into AgentContextAction
 * values passed to a caller-supplied onAction callback. ConfigItemControls reads a row's enabled,
 * busy, removable and removing flags to drive a switch and a remove button. ConfigStatusLine shows
 * the result of a config change unless it is still in flight. ConfigAdditions chooses an add
 * control per domain, and AddPill, ConfigPillLabel and PillIcon build the pill it uses for MCP
 * servers, while the test-tag constants give UI tests stable handles on each control.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.frontend.chat.domain.model.config.ConfigChange
import com.welterex.neo.frontend.chat.domain.model.config.ConfigChangeStatus
import com.welterex.neo.frontend.chat.domain.model.config.DocumentAddStatus
import com.welterex.neo.frontend.chat.presentation.action.AgentContextAction
import com.welterex.neo.frontend.chat.presentation.mapper.configChangeLabel
import com.welterex.neo.frontend.chat.presentation.state.ConfigEditUiState
import com.welterex.neo.frontend.chat.presentation.state.NativeConfigRowUiState
import com.welterex.neo.frontend.chat.presentation.theme.AgentContextDefaults
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItem
import com.welterex.neo.ui.foundation.pill.Pill
import com.welterex.neo.ui.foundation.prompt.promptToolbarIconSize
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.toggle.ToggleSwitch
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Test tag on the enable/disable switch, which only toggleable items show.
 */
const val CONFIG_TOGGLE_TEST_TAG = "configToggle"

/** Remove affordance — disabled (not just hidden) when the item can't be removed. */
const val CONFIG_REMOVE_TEST_TAG = "configRemove"

/** Failure message container. */
const val CONFIG_ERROR_TEST_TAG = "configError"

/** In-application notice. */
const val CONFIG_APPLICATION_TEST_TAG = "configApplication"

/** Add trigger (MCP add button). */
const val CONFIG_ADD_OPEN_TEST_TAG = "configAddOpen"

/**
 * Toggle + remove controls for one config item.
 */
@Composable
internal fun ConfigItemControls(onAction: (AgentContextAction) -> Unit, domain: NativeConfigDomain, item: NativeConfigItem, row: NativeConfigRowUiState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AgentContextDefaults.ControlSpacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A non-toggleable item gets no switch and no reserved slot, so only the remove button
        // appears.
        if (item.toggleable) {
            // Fixed-size slot so the switch lines up with the row buttons.
            Box(
                modifier = Modifier.size(AgentContextDefaults.ToggleSlotWidth, AgentContextDefaults.RowButtonSize),
                contentAlignment = Alignment.Center
            ) {
                // The switch sends the value it reports instead of negating row.enabled, and it is
                // disabled while row.busy is set so that no second change can be sent while one is
                // pending.
                ToggleSwitch(
                    checked = row.enabled,
                    onCheckedChange = {
                        onAction(AgentContextAction.ChangeConfig(ConfigChange.SetEnabled(domain, item.id, it)))
                    },
                    modifier = Modifier.testTag(CONFIG_TOGGLE_TEST_TAG),
                    enabled = !row.busy
                )
            }
        }
        // The remove button is always drawn. For an item that can't be removed it stays visible
        // but disabled, and its description says removal isn't allowed. For a removable item it is
        // also disabled while row.removing is set.
        RowIconButton(
            icon = AllIconsKeys.Actions.GC,
            contentDescription = stringResource(if (row.removable) "context.config.remove" else "context.config.removeNotAllowed"),
            onClick = { onAction(AgentContextAction.ChangeConfig(ConfigChange.Remove(domain, item.id))) },
            modifier = Modifier.testTag(CONFIG_REMOVE_TEST_TAG),
            enabled = row.removable && !row.removing
        )
    }
}

/**
 * Shows a one-line label for a config change status, tagged as an error for Failed and as an
 * application notice for any other status that has a label.
 */
@Composable
internal fun ConfigStatusLine(status: ConfigChangeStatus) {
    // An in-flight change draws nothing and returns before the label lookup.
    if (status is ConfigChangeStatus.InFlight) return

    // configChangeLabel can return null for a status, and then nothing is drawn.
    val line = configChangeLabel(status) ?: return
    // Text, severity and the working flag all come from the mapped label, so this function only
    // chooses the test tag.
    RowLabel(
        text = line.text.asString(),
        severity = line.severity,
        modifier = Modifier.testTag(
            if (status is ConfigChangeStatus.Failed) {
                CONFIG_ERROR_TEST_TAG
            } else {
                CONFIG_APPLICATION_TEST_TAG
            }
        ),
        working = line.working
    )
}

/**
 * Add affordance below a config section: an "+ add" pill for MCP servers,
 * the document add wizard for other domains, nothing for providers.
 */
@Composable
internal fun ConfigAdditions(domain: NativeConfigDomain, config: ConfigEditUiState, onAction: (AgentContextAction) -> Unit) {
    // Returning here skips the whole Column, so providers get neither the divider nor an add
    // control.
    if (domain == NativeConfigDomain.Providers) return

    Column {
        SectionDivider(modifier = Modifier.padding(vertical = AgentContextDefaults.TabContentGap))
        when (domain) {
            // MCP servers are added through a separate flow started by AddMcp. Every other
            // non-provider domain uses the inline document wizard, whose status falls back to
            // Closed when documentAdds has no entry for that domain.
            NativeConfigDomain.Mcp -> AddPill(
                label = stringResource("context.mcp.addServer"),
                testTag = CONFIG_ADD_OPEN_TEST_TAG,
                onClick = { onAction(AgentContextAction.AddMcp) }
            )
            else -> DocumentAddWizard(
                domain = domain,
                status = config.documentAdds[domain] ?: DocumentAddStatus.Closed,
                onAction = onAction
            )
        }
    }
}

/**
 * Builds a pill with an add icon and a muted label, and puts the caller's testTag on the pill
 * itself so tests can find the clickable element.
 */
@Composable
fun AddPill(label: String, testTag: String, onClick: () -> Unit) {
    Pill(
        onClick = onClick,
        modifier = Modifier.testTag(testTag)
    ) {
        PillIcon(AllIconsKeys.General.Add)
        ConfigPillLabel(label)
    }
}

/**
 * maxLines = 1 keeps a long label to one line, so the pill does not grow taller.
 */
@Composable
fun ConfigPillLabel(text: String) {
    Text(
        text = text,
        color = mutedColor(),
        fontSize = AgentContextDefaults.RowFontSize,
        maxLines = 1
    )
}

@Composable
fun PillIcon(key: IconKey) {
    // contentDescription is null because the label next to the icon carries the meaning. The size
    // follows promptToolbarIconSize so pill icons match the toolbar icons.
    Icon(
        key = key,
        contentDescription = null,
        modifier = Modifier.size(promptToolbarIconSize())
    )
}
