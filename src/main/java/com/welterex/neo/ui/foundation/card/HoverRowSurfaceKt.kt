/*
 * Adds hover-highlighted, clickable chrome to a header-row modifier, or only padding when no click
 * handler is given. Hover and click events both report into the caller's interaction source, and
 * its hovered state picks the fill.
 */
@file:JvmName("HoverRowSurfaceKt")

package com.welterex.neo.ui.foundation.card

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import com.welterex.neo.ui.foundation.theme.InteractionFill

/**
 * Shared hover chrome for flat controls inside an [ActivityCard] header row. When [onClick] is
 * non-null the row becomes a button-role click target without indication, and its rounded
 * background follows [InteractionFill.rowFill] for the hovered state of [interactionSource].
 *
 * When [onClick] is null, only padding applies.
 */
@Composable
fun Modifier.hoverRowSurface(
    interactionSource: MutableInteractionSource,
    onClickLabel: String? = null,
    onClick: (() -> Unit)? = null,
): Modifier {
    // This is read as state, so the modifier recomposes and the fill updates whenever the pointer
    // enters or leaves.
    val hovered by interactionSource.collectIsHoveredAsState()
    val base = if (onClick != null) {
        Modifier
            .hoverable(interactionSource)
            .background(
                InteractionFill.rowFill(hovered = hovered),
                RoundedCornerShape(HoverRowSurfaceDefaults.CornerRadius),
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClickLabel = onClickLabel,
                onClick = onClick,
            )
    } else {
        // With no handler there is no background, so hover never shows a fill.
        Modifier
    }
    // Padding comes after the background and click modifiers, so the fill and hit area also cover
    // the inset: 4 dp on each side horizontally and 2 dp vertically.
    return this.then(base).padding(
        horizontal = HoverRowSurfaceDefaults.horizontalPadding,
        vertical = HoverRowSurfaceDefaults.VerticalPadding,
    )
}
