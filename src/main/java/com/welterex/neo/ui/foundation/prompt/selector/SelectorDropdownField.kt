/*
 * Draws a bordered, clickable field that opens a selector popup exactly as wide as the field. A
 * local expanded flag flips on each click. The popup, focused border and up chevron appear only
 * while that flag is set and the field is enabled. The field measures its own width after layout
 * and converts it to dp, and the popup is not composed until that width is known. The header, the
 * rows and the popup's dismiss request all share one close lambda that clears the flag.
 */
package com.welterex.neo.ui.foundation.prompt.selector

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import com.welterex.neo.ui.foundation.expansion.InlineExpansionHostState
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.styling.ScrollbarStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Styled clickable field that opens a [PromptSelectorPopup].
 *
 * The caller supplies:
 *  - [value] — the field's resting content (icon + Text). Composed inside a Row so the
 *    icon and text don't have to wrap themselves; the Row takes the remaining width.
 *  - [header] — optional popup header; receives a callback that closes the popup.
 *  - [rows] — the popup content; receives the popup's [InlineExpansionHostState] and a
 *    callback that closes the popup.
 *
 * Sizing: the popup is as wide as the field, which fills the width allowed by [fieldModifier].
 */
@Composable
fun SelectorDropdownField(
    value: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    fieldModifier: Modifier = Modifier,
    enabled: Boolean = true,
    header: (@Composable (close: () -> Unit) -> Unit)? = null,
    scrollbarStyle: ScrollbarStyle? = null,
    rows: @Composable (expansionHost: InlineExpansionHostState, close: () -> Unit) -> Unit,
) {
    // Disabling the field does not clear this flag, so a popup hidden by enabled = false shows
    // again once the field is re-enabled.
    var expanded by remember { mutableStateOf(false) }
    // Unspecified marks "not measured yet" and holds back the popup until the first size callback.
    var fieldWidth by remember { mutableStateOf(Dp.Unspecified) }
    // Captured here so the size callback can turn pixels into dp. For example, 300 px at density 2
    // gives 150 dp.
    val density = LocalDensity.current
    // One derived value drives the border, the chevron and the popup, so they never disagree about
    // whether the popup is open.
    val showPopup = expanded && enabled
    // The same lambda goes to the dismiss request, the header and the rows, so every way of
    // closing resets the same state.
    val close = { expanded = false }
    Box(modifier = modifier.fillMaxWidth()) {
        // onSizeChanged comes before padding in the chain, so the reported width includes the
        // padding and matches the field's full outer width.
        Row(
            modifier = fieldModifier
                .fillMaxWidth()
                .onSizeChanged { size -> fieldWidth = with(density) { size.width.toDp() } }
                .border(
                    width = if (showPopup) SelectorDropdownFieldDefaults.openBorderWidth
                    else SelectorDropdownFieldDefaults.borderWidth,
                    color = if (showPopup) JewelTheme.globalColors.outlines.focused
                    else JewelTheme.globalColors.borders.normal,
                    shape = SelectorDropdownFieldDefaults.shape,
                )
                .clickable(
                    enabled = enabled,
                    role = Role.DropdownList,
                    onClick = { expanded = !expanded },
                )
                .alpha(if (enabled) 1f else SelectorDropdownFieldDefaults.DISABLED_ALPHA)
                .padding(
                    horizontal = SelectorDropdownFieldDefaults.horizontalPadding,
                    vertical = SelectorDropdownFieldDefaults.verticalPadding,
                ),
            horizontalArrangement = Arrangement.spacedBy(SelectorDropdownFieldDefaults.contentSpacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this row all space left after the chevron, which keeps the chevron
            // at the right edge however long the value is.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(SelectorDropdownFieldDefaults.contentSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Runs in the inner row's scope, so the value's icon and text get the spacing and
                // vertical centering set above.
                value()
            }
            // Decorative only: contentDescription is null, and the direction follows showPopup.
            Icon(
                key = if (showPopup) AllIconsKeys.General.ChevronUp else AllIconsKeys.General.ChevronDown,
                contentDescription = null,
                modifier = Modifier.size(SelectorDropdownFieldDefaults.chevronSize),
            )
        }
        // On the first composition fieldWidth is still Unspecified, so the popup appears only
        // after the field has been measured.
        if (showPopup && fieldWidth != Dp.Unspecified) {
            // A null header stays null rather than being wrapped. Otherwise the header is wrapped
            // so it receives the shared close lambda.
            PromptSelectorPopup(
                onDismiss = close,
                width = fieldWidth,
                header = if (header != null) { { header(close) } } else null,
                scrollbarStyle = scrollbarStyle,
            ) { expansionHost ->
                rows(expansionHost, close)
            }
        }
    }
}
