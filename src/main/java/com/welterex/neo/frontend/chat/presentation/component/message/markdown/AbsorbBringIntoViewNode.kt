/*
 * Handles bring-into-view requests from descendant layouts by returning at once without forwarding
 * them, so no enclosing scroller is asked to move.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.relocation.BringIntoViewModifierNode

internal class AbsorbBringIntoViewNode : Modifier.Node(), BringIntoViewModifierNode {
    override suspend fun bringIntoView(childCoordinates: LayoutCoordinates, boundsProvider: () -> Rect?) = Unit
}
