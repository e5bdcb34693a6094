/*
 * Renders one row of a file inventory list: a one-line title, a detail line that switches between
 * a truncated single line and its full text when the row is clicked, and a trailing controls slot
 * that defaults to a locate button opening the row's path. Expansion state is saved per path, and
 * hover state drives the row's background fill. When expanding makes the text column taller, the
 * row asks its scrollable parent to bring it into view. The two tag constants let UI tests find
 * the detail text and the default button.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.presentation.theme.AgentContextDefaults
import com.welterex.neo.ui.foundation.motion.Motion
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.InteractionFill
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Only the default GoToButton carries this tag, so rows given custom controls have no element with
 * it.
 */
const val INVENTORY_ROW_GO_TO_TEST_TAG = "inventoryRowGoTo"
/**
 * Every row's detail text gets this same tag, so tests with several rows must look it up under
 * that row's own rowTestTag.
 */
const val INVENTORY_ROW_DETAIL_TEST_TAG = "inventoryRowDetail"

/**
 * Строка файлового инвентаря: заголовок, раскрываемая по клику деталь (обрезанная в одну строку →
 * полностью) и контролы справа. По умолчанию в слоте контролов — кнопка перехода к файлу ([GoToButton]).
 */
@Composable
internal fun InventoryFileRow(title: String, detail: String, path: String, rowTestTag: String, onOpen: (String) -> Unit, controls: @Composable () -> Unit = { GoToButton(path, onOpen) }) {
    // Keyed by path, so the expanded flag survives recreation, and a row whose path changes starts
    // collapsed again.
    var expanded by rememberSaveable(path) { mutableStateOf(false) }
    // The same source feeds both clickable and the hover collector; with indication set to null
    // there is no ripple, and the hover fill is the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val shape = AgentContextDefaults.RowShape
    val bringIntoView = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .bringIntoViewRequester(bringIntoView)
                .background(InteractionFill.rowFill(hovered), shape)
                .clickable(interactionSource = interaction, indication = null) { expanded = !expanded }
                .padding(horizontal = AgentContextDefaults.RowInnerPadding, vertical = AgentContextDefaults.NoteTopPadding)
                .testTag(rowTestTag),
        horizontalArrangement = Arrangement.spacedBy(AgentContextDefaults.DotSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all width left after the controls, so long text is
        // ellipsized instead of pushing the controls out.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    // При росте высоты (раскрытии) прокручиваем строку в видимую область.
                    .animateContentSize(Motion.medium()) { initial, target ->
                        if (target.height > initial.height) {
                            // This listener runs when the size animation finishes, and it scrolls
                            // only when the column grew, so collapsing never scrolls;
                            // bringIntoView suspends, hence the coroutine.
                            scope.launch { bringIntoView.bringIntoView() }
                        }
                    },
        ) {
            Text(
                text = title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // When expanded, Int.MAX_VALUE lifts the line limit; when collapsed, the detail is cut
            // to one line with an ellipsis.
            Text(
                text = detail,
                modifier = Modifier.testTag(INVENTORY_ROW_DETAIL_TEST_TAG),
                color = mutedColor(),
                fontSize = AgentContextDefaults.RowFontSize,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (expanded) Int.MAX_VALUE else 1,
            )
        }
        controls()
    }
}

@Composable
internal fun GoToButton(path: String, onOpen: (String) -> Unit) {
    RowIconButton(
        icon = AllIconsKeys.General.Locate,
        contentDescription = stringResource("context.row.openInEditor"),
        onClick = { onOpen(path) },
        modifier = Modifier.testTag(INVENTORY_ROW_GO_TO_TEST_TAG),
    )
}
