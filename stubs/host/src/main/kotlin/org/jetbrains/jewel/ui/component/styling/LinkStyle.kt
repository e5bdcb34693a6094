// Stand-in for Jewel's link style (org.jetbrains.jewel.ui.component.styling): the colours of a link's states.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color

class LinkColors(
    val content: Color,
    val contentHovered: Color,
    val contentPressed: Color,
    val contentVisited: Color,
    val contentDisabled: Color,
)

class LinkStyle(val colors: LinkColors)
