/*
 * Shows a text field, editable or read-only, whose trailing chevron opens a popup list of string
 * options, and writes the chosen option into the shared TextFieldState. FormComboField owns the
 * open flag and the measured field width. ComboTextField reports the field's size and turns
 * chevron clicks and Down-arrow presses into toggle calls. ComboList and ComboItem draw the
 * options and close the popup after writing a selection. onOpen runs only when the popup goes from
 * closed to open, before the flag flips.
 */
package com.welterex.neo.ui.foundation.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.PopupProperties
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.PopupContainer
import org.jetbrains.jewel.ui.component.SimpleListItem
import org.jetbrains.jewel.ui.component.TextField
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.comboBoxStyle
import org.jetbrains.jewel.ui.theme.popupContainerStyle

/** Text field with a chevron that opens a dropdown of [options]; when [readOnly], pressing the field toggles it too. */
@Composable
fun FormComboField(
    state: TextFieldState,
    options: ImmutableList<String>,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    readOnly: Boolean = false,
) {
    // The toggle, the dismiss callback and item selection all write this one flag, and it alone
    // decides whether the popup is shown.
    var open by remember { mutableStateOf(false) }
    // Stays unspecified until the first onSizeChanged pass converts the field's pixel width to dp,
    // so the popup matches the field; for example, 320 px at density 2 gives 160.dp.
    var width by remember { mutableStateOf(Dp.Unspecified) }
    val density = LocalDensity.current
    val fieldInteractions = remember { MutableInteractionSource() }
    val chevronInteractions = remember { MutableInteractionSource() }
    val chevronHovered by chevronInteractions.collectIsHoveredAsState()

    // Keyed on onOpen so a new callback replaces the old one, and open is read through the state
    // delegate at call time.
    val toggle = remember(onOpen) { { if (!open) onOpen(); open = !open } }
    // The press collector below outlives a recomposition, so it calls the latest toggle.
    val currentToggle by rememberUpdatedState(toggle)
    // Only read-only fields toggle when pressed anywhere; editable fields toggle through the
    // chevron or the Down key alone.
    if (readOnly) {
        LaunchedEffect(fieldInteractions) {
            // Acting on Release rather than Press means a press that is cancelled does not toggle.
            fieldInteractions.interactions.collect { if (it is PressInteraction.Release) currentToggle() }
        }
    }

    Box(modifier = modifier) {
        // Keyed on density so the pixel-to-dp conversion uses the current scale.
        val onSize = remember(density) { { size: IntSize -> width = with(density) { size.width.toDp() } } }
        ComboTextField(
            state = state,
            readOnly = readOnly,
            fieldInteractions = fieldInteractions,
            chevronInteractions = chevronInteractions,
            open = open,
            toggle = toggle,
            onSize = onSize,
        )

        if (open) {
            // The theme's vertical popup offset, rounded to whole pixels, becomes the spacing
            // handed to AboveAnchor.
            val gap = with(density) { JewelTheme.popupContainerStyle.metrics.offset.y.roundToPx() }
            // Clicks on the chevron toggle the popup themselves, so they must not dismiss it here.
            val dismissUnlessChevronHovered = remember(chevronHovered) { { _: InputMode -> if (!chevronHovered) open = false } }
            // Rebuilt only when gap changes, so the position provider stays the same object across
            // recompositions.
            val anchor = remember(gap) { AboveAnchor(gap) }
            // Non-focusable, so keyboard focus and typing stay in the text field while the list is
            // open.
            PopupContainer(
                onDismissRequest = dismissUnlessChevronHovered,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.width(width),
                popupProperties = PopupProperties(focusable = false),
                popupPositionProvider = anchor,
            ) {
                // Runs after the row has written its text, so a selection always closes the popup.
                val onChoose = remember { { open = false } }
                ComboList(state = state, options = options, onChoose = onChoose)
            }
        }
    }
}

@Composable
private fun ComboTextField(
    state: TextFieldState,
    readOnly: Boolean,
    fieldInteractions: MutableInteractionSource,
    chevronInteractions: MutableInteractionSource,
    open: Boolean,
    toggle: () -> Unit,
    onSize: (IntSize) -> Unit,
) {
    // Only a Down key-down is consumed; when the popup is already open it is still swallowed, and
    // every other key passes through to the field.
    val onKey = remember(open, toggle) {
        { event: KeyEvent ->
            val down = event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown
            if (down && !open) toggle()
            down
        }
    }
    // The preview handler sees keys before the text field's own handling, which lets it intercept
    // Down.
    TextField(
        state = state,
        readOnly = readOnly,
        interactionSource = fieldInteractions,
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged(onSize)
            .onPreviewKeyEvent(onKey),
        trailingIcon = {
            Icon(
                AllIconsKeys.General.ChevronDown,
                null,
                Modifier.hoverable(chevronInteractions)
                    .clickable(interactionSource = chevronInteractions, indication = null, onClick = toggle),
            )
        },
    )
}

@Composable
private fun ComboList(
    state: TextFieldState,
    options: ImmutableList<String>,
    onChoose: () -> Unit,
) {
    // Height is capped at the combo box style's maximum popup height, and longer lists scroll
    // inside the column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = JewelTheme.comboBoxStyle.metrics.maxPopupHeight)
            .verticalScroll(rememberScrollState())
            .padding(JewelTheme.comboBoxStyle.metrics.popupContentPadding),
    ) {
        options.forEach { option ->
            val select = remember(state, option, onChoose) {
                { state.setTextAndPlaceCursorAtEnd(option); onChoose() }
            }
            // An option counts as selected only when it exactly equals the current field text, so
            // partly typed text highlights no row.
            ComboItem(text = option, selected = option == state.text.toString(), onClick = select)
        }
    }
}

@Composable
private fun ComboItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    // Hover both highlights the row and marks it active, so the row under the pointer looks
    // selected even when it is not the current value.
    SimpleListItem(
        text = text,
        selected = hovered || selected,
        active = hovered,
        modifier = Modifier
            .fillMaxWidth()
            .hoverable(interactions)
            .clickable(interactionSource = interactions, indication = null, onClick = onClick),
    )
}
