/*
 * Renders one inventory panel section from a single InventoryState: skeleton placeholders while
 * loading, backend-facade rows once loaded, or a muted note when the inventory is not supported or
 * unavailable. InventorySection wraps InventoryContent, which dispatches rows to InventoryRows,
 * where only native-config rows receive the edit state and action callback. Config additions
 * follow the content only for an editable domain. InventoryRefreshButton derives its label,
 * spinner and error flag from the same state, so a caller should pass the same InventoryState to
 * the section and the button.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.frontend.chat.presentation.action.AgentContextAction
import com.welterex.neo.frontend.chat.presentation.state.ConfigEditUiState
import com.welterex.neo.frontend.chat.presentation.theme.AgentContextDefaults
import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.inventory.McpServers
import com.welterex.neo.plugin.backend.facade.inventory.NativeConfigItems
import com.welterex.neo.plugin.backend.facade.inventory.Rules
import com.welterex.neo.plugin.backend.facade.inventory.Skills
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain
import com.welterex.neo.ui.foundation.button.PanelRefreshButton
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.time.rememberRelativeTime
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/**
 * Presentation inputs for the backend inventory and an engine-native section.
 *
 * [text] holds runtime-visible copy; [tags] holds stable UI-test selectors.
 */
@Suppress("LongParameterList")
@Composable
internal fun InventorySection(
    text: InventorySectionText,
    tags: InventorySectionTags,
    state: InventoryState,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
    config: ConfigEditUiState? = null,
    onAction: ((AgentContextAction) -> Unit)? = {},
    domain: NativeConfigDomain? = null,
) {
    // The vertical section padding wraps both the inventory content and any config additions, so
    // they stack inside one padded block.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = AgentContextDefaults.SectionVerticalPadding),
    ) {
        InventoryContent(
            text = text,
            tags = tags,
            state = state,
            onOpen = onOpen,
            config = config,
            onAction = onAction,
        )
        // All three conditions must hold; for example, a null domain hides the additions even when
        // config lists editable domains.
        if (config != null && domain != null && domain in config.editable) {
            ConfigAdditions(domain = domain, config = config, onAction = onAction ?: {})
        }
    }
}

/**
 * Chooses what to draw purely from the state variant and passes config and onAction through only
 * to the rows path.
 */
@Composable
internal fun InventoryContent(
    text: InventorySectionText,
    tags: InventorySectionTags,
    state: InventoryState,
    onOpen: (String) -> Unit,
    config: ConfigEditUiState? = null,
    onAction: ((AgentContextAction) -> Unit)? = {},
) {
    // Exhaustive over the four states, so adding a state variant breaks compilation here until it
    // is handled. NotSupported and Unavailable share tags.note, so tests can tell them apart only
    // by their text.
    when (state) {
        InventoryState.Loading -> SkeletonRows(testTag = tags.skeleton)

        is InventoryState.Rows -> InventoryRows(
            rows = state.rows,
            onOpen = onOpen,
            config = config,
            onAction = onAction,
        )

        InventoryState.NotSupported -> InventoryNote(
            text = text.notSupported.asString(),
            testTag = tags.note,
        )

        is InventoryState.Unavailable -> InventoryNote(
            text = text.unavailable.asString(),
            testTag = tags.note,
        )
    }
}

/**
 * Exhaustive projection of the backend-facade [Inventory.Rows]. Only NativeConfigItems
 * receives the edit state.
 */
@Suppress("UnusedParameter", "UnusedPrivateMember") // config/onAction only reach the native-config branch.
@Composable
private fun InventoryRows(
    rows: Inventory.Rows,
    onOpen: (String) -> Unit,
    config: ConfigEditUiState?,
    onAction: ((AgentContextAction) -> Unit)?,
) {
    // Server rows get no onOpen callback, so they have nothing to open; rules, skills and
    // native-config items all receive it.
    when (rows) {
        is McpServers -> ServerRows(rows)
        is Rules -> RuleRows(rows, onOpen)
        is Skills -> SkillRows(rows, onOpen)
        is NativeConfigItems -> NativeConfigItemRows(rows, onOpen, config, onAction ?: {})
    }
}

@Composable
internal fun InventoryNote(text: String, testTag: String) {
    // The note uses the same muted color and row font size as the rows, with its own top and
    // bottom padding.
    Text(
        text = text,
        modifier = Modifier.padding(
            top = AgentContextDefaults.NoteTopPadding,
            bottom = AgentContextDefaults.NoteBottomPadding,
        ).testTag(testTag),
        color = mutedColor(),
        fontSize = AgentContextDefaults.RowFontSize,
    )
}

/**
 * Shared by the notes and the skeleton marker outline, so both follow the theme's info text color.
 */
@Composable
@ReadOnlyComposable
internal fun mutedColor(): Color = JewelTheme.globalColors.text.info

@Composable
internal fun InventoryRefreshButton(
    tags: InventorySectionTags,
    state: InventoryState,
    onRefresh: () -> Unit,
) {
    // NotSupported shows no refresh button at all, which is why the other helpers never see that
    // state from here.
    if (state == InventoryState.NotSupported) return
    // rows is null for Loading and Unavailable, so the relative time is computed from a null
    // checkedAt in those states.
    val rows = state as? InventoryState.Rows
    // Unavailable is always flagged as an error, even while checking; Rows is flagged only after a
    // failed check.
    PanelRefreshButton(
        label = refreshLabel(state, rememberRelativeTime(rows?.checkedAt)).asString(),
        checking = isChecking(state),
        failed = state is InventoryState.Unavailable ||
            state is InventoryState.Rows && state.lastCheckFailed,
        onClick = onRefresh,
        checkingTestTag = tags.spinner,
        modifier = Modifier.testTag(tags.refresh),
    )
}

/**
 * True for Loading, or for Rows or Unavailable with checking set, so the spinner follows the same
 * states that show the checking label.
 */
private fun isChecking(state: InventoryState) = state == InventoryState.Loading ||
    state is InventoryState.Rows && state.checking ||
    state is InventoryState.Unavailable && state.checking

/**
 * Checking wins over failure: Rows with checking and lastCheckFailed both true reads "checking"
 * while still showing the error flag.
 */
private fun refreshLabel(state: InventoryState, checkedAgo: String): UiText = when (state) {
    // NotSupported maps to the checking text only to keep this when exhaustive, since the button
    // returns before reaching it.
    InventoryState.Loading, InventoryState.NotSupported -> CHECKING
    is InventoryState.Rows -> when {
        state.checking -> CHECKING
        state.lastCheckFailed -> UiText.Resource("context.refresh.failed", listOf(checkedAgo))
        else -> UiText.Resource("context.refresh.checked", listOf(checkedAgo))
    }

    is InventoryState.Unavailable -> when {
        state.checking -> CHECKING
        else -> UiText.Resource("context.refresh.unavailable")
    }
}

/**
 * One shared resource for every checking branch, so all of them show identical copy.
 */
private val CHECKING = UiText.Resource("context.refresh.checking")

/**
 * Width of the second skeleton bar as a share of the row width left after the marker and spacer.
 */
private const val SHORT_SKELETON_FRACTION = 0.6f

@Composable
private fun SkeletonRows(testTag: String) {
    Column {
        // Both rows carry the same test tag, so a test finds two nodes with tags.skeleton.
        SkeletonRow(fraction = 1f, testTag = testTag)
        SkeletonRow(fraction = SHORT_SKELETON_FRACTION, testTag = testTag)
    }
}

/** One placeholder row matching the real row's geometry — no layout shift on load. */
@Composable
private fun SkeletonRow(fraction: Float, testTag: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(AgentContextDefaults.RowHeight)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Keep the same hollow marker reservation as real rows.
        Box(
            Modifier
                .size(AgentContextDefaults.DotSize)
                .border(AgentContextDefaults.OutlineWidth, mutedColor(), CircleShape),
        )
        // The same dot spacing as real rows, so the bar starts where row text will start.
        Spacer(Modifier.width(AgentContextDefaults.DotSpacing))
        // fillMaxWidth(fraction) sizes the bar against the width remaining in the Row, giving a
        // full bar and a 0.6 bar.
        Box(
            Modifier
                .fillMaxWidth(fraction)
                .height(AgentContextDefaults.SkeletonBarHeight)
                .background(
                    JewelTheme.globalColors.borders.normal,
                    AgentContextDefaults.SkeletonShape,
                ),
        )
    }
}
