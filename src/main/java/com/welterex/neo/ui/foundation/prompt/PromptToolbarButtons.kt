/*
 * Sizes and styles the small buttons of a prompt toolbar from the current text style, so icons and
 * pills scale with the font. promptToolbarIconSize and promptPillHeight turn LocalTextStyle and
 * LocalDensity into dp sizes. promptHoverSurface turns a caller's interaction source into a
 * background fill, click handling and a content description. PromptRoundButton joins a derived
 * size with that surface, and PromptAddButton fills it with an add icon.
 */
package com.welterex.neo.ui.foundation.prompt

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.InteractionFill
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun promptToolbarIconSize(): Dp {
    val fontSize = LocalTextStyle.current.fontSize
    // The icon edge is the font size converted to dp, so a 13sp font with font scale 1 gives a
    // 13dp icon; an unspecified font size uses the 14dp fallback.
    return if (fontSize.isSpecified) {
        with(LocalDensity.current) { fontSize.toDp() }
    } else {
        PromptToolbarIconFallback
    }
}

@Composable
fun promptPillHeight(): Dp {
    val textMeasurer = rememberTextMeasurer()
    val textStyle = LocalTextStyle.current
    val density = LocalDensity.current
    // Measuring an empty string gives the height of one line in this style, so the pill matches a
    // text line without depending on its content. Keying remember on the measurer, style and
    // density remeasures only when one of them changes. Example: a 32px line at density 2 is 16dp,
    // plus twice the vertical padding.
    return remember(textMeasurer, textStyle, density) {
        val result = textMeasurer.measure(
            text = "",
            style = textStyle,
            maxLines = 1,
            density = density,
        )
        with(density) { result.size.height.toDp() } + PromptPillDefaults.verticalPadding * 2
    }
}

@Composable
fun Modifier.promptHoverSurface(
    shape: Shape,
    contentDescription: String?,
    onClick: () -> Unit,
    interactionSource: MutableInteractionSource,
    enabled: Boolean = true,
    active: Boolean = false,
): Modifier {
    val hovered = interactionSource.collectIsHoveredAsState().value
    val pressed = interactionSource.collectIsPressedAsState().value
    val focused = interactionSource.collectIsFocusedAsState().value
    // Focus highlights the button only in keyboard input mode, so a pointer click that focuses it
    // does not keep it highlighted after the pointer leaves.
    val keyboardFocus = focused &&
        LocalInputModeManager.current.inputMode == InputMode.Keyboard
    // The fill from buttonFill is the only visual feedback because indication is null; active
    // forces the hovered look, and pressed is passed separately.
    return this
        .clip(shape)
        .background(
            color = InteractionFill.buttonFill(hovered || keyboardFocus || active, pressed),
            shape = shape,
        )
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            onClickLabel = contentDescription,
            role = Role.Button,
            onClick = onClick,
        )
        .then(
            if (contentDescription == null) {
                // A null description adds no semantics node, and the click label is null as well.
                Modifier
            } else {
                Modifier.semantics { this.contentDescription = contentDescription }
            },
        )
}

@Composable
fun RowScope.DisabledContentColor(
    enabled: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    // Enabled passes the inherited color through unchanged. Disabled switches to the theme's
    // disabled text color. Both locals are overridden so content reading either one gets the same
    // color.
    val effectiveContentColor = if (enabled) {
        LocalContentColor.current
    } else {
        JewelTheme.globalColors.text.disabled
    }
    CompositionLocalProvider(
        LocalContentColor provides effectiveContentColor,
        LocalTextStyle provides LocalTextStyle.current.copy(
            color = effectiveContentColor,
        ),
        content = { content() },
    )
}

@Composable
private fun PromptRoundButton(
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    active: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Remembering the source keeps hover, press and focus state across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // With the 14dp fallback icon this gives a 22dp box, leaving 4dp on each side of the centered
    // icon.
    val size = promptToolbarIconSize() + PromptRoundButtonPadding
    Box(
        modifier = modifier
            .size(size)
            .promptHoverSurface(
                shape = shape,
                contentDescription = contentDescription,
                onClick = onClick,
                interactionSource = interactionSource,
                active = active,
            ),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
fun PromptAddButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    active: Boolean = false,
) {
    PromptRoundButton(
        contentDescription = stringResource("foundation.prompt.addContext"),
        onClick = onClick,
        modifier = modifier,
        active = active,
    ) {
        // The icon's description is null because the enclosing button already sets one through
        // semantics.
        Icon(
            key = AllIconsKeys.General.Add,
            contentDescription = null,
            modifier = Modifier.size(promptToolbarIconSize()),
        )
    }
}

/**
 * Used only when the text style has no specified font size.
 */
private val PromptToolbarIconFallback = 14.dp
private val PromptRoundButtonPadding = 8.dp
