// Stand-in for Jewel's PopupMenu, MenuScope and PopupContainer (org.jetbrains.jewel.ui.component): Compose popups
// drawn in the theme's menu colours, placed below their anchor (or where a given position provider puts them).
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.menuStyle
import org.jetbrains.jewel.ui.theme.popupContainerStyle

/** Places a popup below its anchor, aligned by [horizontalAlignment], flipped above when there is no room below. */
private class BelowAnchorPositionProvider(
    private val horizontalAlignment: Alignment.Horizontal,
    private val gapPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = anchorBounds.left + horizontalAlignment.align(popupContentSize.width, anchorBounds.width, layoutDirection)
        val below = anchorBounds.bottom + gapPx
        val y = if (below + popupContentSize.height > windowSize.height && anchorBounds.top - gapPx - popupContentSize.height >= 0) {
            anchorBounds.top - gapPx - popupContentSize.height
        } else {
            below
        }
        return IntOffset(x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)), y)
    }
}

@Composable
private fun rememberBelowAnchor(horizontalAlignment: Alignment.Horizontal): PopupPositionProvider {
    val gap = with(LocalDensity.current) { JewelTheme.popupContainerStyle.metrics.offset.y.roundToPx() }
    return remember(horizontalAlignment, gap) { BelowAnchorPositionProvider(horizontalAlignment, gap) }
}

@Composable
private fun PopupSurface(modifier: Modifier, content: @Composable () -> Unit) {
    val colors = JewelTheme.menuStyle.colors
    Box(
        modifier
            .background(colors.background, RoundedCornerShape(8.dp))
            .border(1.dp, colors.border, RoundedCornerShape(8.dp))
            .padding(vertical = 6.dp),
    ) {
        CompositionLocalProvider(LocalContentColor provides colors.content) { content() }
    }
}

@Composable
fun PopupContainer(
    onDismissRequest: (InputMode) -> Unit,
    horizontalAlignment: Alignment.Horizontal,
    modifier: Modifier = Modifier,
    popupProperties: PopupProperties = PopupProperties(focusable = true),
    popupPositionProvider: PopupPositionProvider = rememberBelowAnchor(horizontalAlignment),
    content: @Composable () -> Unit,
) {
    Popup(
        popupPositionProvider = popupPositionProvider,
        onDismissRequest = { onDismissRequest(InputMode.Touch) },
        properties = popupProperties,
    ) {
        // The surface uses the menu style's colours with a fixed corner and no shadow, while
        // Jewel's container takes its colours, shape and shadow from PopupContainerStyle.
        PopupSurface(modifier, content)
    }
}

/** The items of a [PopupMenu], collected in order and drawn as one column. */
class MenuScope internal constructor() {
    internal val items = mutableListOf<@Composable (close: () -> Unit) -> Unit>()

    fun passiveItem(content: @Composable () -> Unit) {
        items += { _ -> content() }
    }

    fun separator() {
        items += { _ -> Divider(org.jetbrains.jewel.ui.Orientation.Horizontal, Modifier.fillMaxWidth().padding(vertical = 4.dp)) }
    }

    fun selectableItem(
        selected: Boolean,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        iconKey: IconKey? = null,
        keybinding: Set<String>? = null,
        content: @Composable () -> Unit,
    ) {
        items += { close -> MenuRow(selected, enabled, iconKey, keybinding, modifier, { onClick(); close() }, content) }
    }
}

@Composable
private fun MenuRow(
    selected: Boolean,
    enabled: Boolean,
    iconKey: IconKey?,
    keybinding: Set<String>?,
    modifier: Modifier,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    val colors = JewelTheme.menuStyle.colors
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp)
            .background(if ((hovered || selected) && enabled) colors.itemBackgroundHovered else Color.Transparent, RoundedCornerShape(4.dp))
            .hoverable(interactions, enabled)
            .clickable(interactions, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .alpha(if (enabled) 1f else 0.5f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (iconKey != null) Icon(iconKey, null, Modifier.size(16.dp))
        Box(Modifier.weight(1f, fill = false)) { content() }
        if (keybinding != null) {
            Spacer(Modifier.width(16.dp))
            Text(keybinding.joinToString(if (keybinding.any { it.length > 1 && it.first().isLetter() }) "+" else ""), color = JewelTheme.globalColors.text.info)
        }
    }
}

@Composable
fun PopupMenu(
    onDismissRequest: (InputMode) -> Boolean,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    modifier: Modifier = Modifier,
    positionProvider: PopupPositionProvider = rememberBelowAnchor(horizontalAlignment),
    content: MenuScope.() -> Unit,
) {
    val items = MenuScope().apply(content).items
    // The Boolean that onDismissRequest returns is dropped, and every close, whether from outside
    // or from an item, passes InputMode.Touch; in Jewel the mode follows the input that closed the
    // menu.
    val close = { onDismissRequest(InputMode.Touch); Unit }
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = close,
        properties = PopupProperties(focusable = true),
    ) {
        PopupSurface(modifier.width(IntrinsicSize.Max)) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                items.forEach { it(close) }
            }
        }
    }
}
