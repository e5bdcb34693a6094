// Stand-in for Jewel's VerticalScrollbar over a lazy list (org.jetbrains.jewel.ui.component), drawn by Compose foundation.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.ScrollbarStyle
import org.jetbrains.jewel.ui.theme.scrollbarStyle

@Composable
fun VerticalScrollbar(
    scrollState: LazyListState,
    modifier: Modifier = Modifier,
    style: ScrollbarStyle = JewelTheme.scrollbarStyle,
    keepVisible: Boolean = false,
) {
    val visibility = style.scrollbarVisibility
    // The thumb shows whenever the list can scroll and never fades after idling, unlike Jewel's
    // WhenScrolling visibility, which fades it out once scrolling stops.
    val shown = keepVisible || scrollState.isScrollInProgress || scrollState.canScrollForward || scrollState.canScrollBackward
    androidx.compose.foundation.VerticalScrollbar(
        adapter = rememberScrollbarAdapter(scrollState),
        modifier = modifier.fillMaxHeight().padding(visibility.trackPadding),
        style = androidx.compose.foundation.ScrollbarStyle(
            minimalHeight = style.metrics.minThumbLength,
            thickness = visibility.trackThickness - 7.dp,
            shape = RoundedCornerShape(style.metrics.thumbCornerSize),
            hoverDurationMillis = visibility.thumbColorAnimationDuration.inWholeMilliseconds.toInt(),
            unhoverColor = if (shown) style.colors.thumbBackground else Color.Transparent,
            hoverColor = style.colors.thumbBackgroundActive,
        ),
    )
}
