/*
 * Anchors a hoverable row whose enlarged view is drawn elsewhere by a shared host. Each row keeps
 * one ExpansionTarget and copies its current colour, shape, expansion, click and scroll actions
 * into it after every composition. Layout callbacks keep the target's size and host-relative
 * offset current. An effect restarted whenever the wanted flag flips calls show at once, or hide
 * after an optional grace, and leaving composition always hides. Wheel input arriving through the
 * target's scroll callback is handed to the enclosing nested-scroll chain through the row's own
 * dispatcher.
 */
package com.welterex.neo.ui.foundation.expansion

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.round
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.modifier.onHover

/** Grace period (ms) before a hovered row collapses, so the pointer can bridge the gap. */
private const val HIDE_GRACE_MILLIS = 60L

/**
 * Hover anchor for an inline-expansion row.
 *
 * Only the collapsed [content] is composed here; the expansion itself is handed to the [host] through this
 * row's [ExpansionTarget], together with the row's size, position, surface, shape and actions.
 *
 * @param host The [InlineExpansionHostState] that shows and hides the expansion.
 * @param clipped Whether [content] overflows and can expand at all; only then does hovering show an expansion.
 * @param surface Surface colour handed to the expansion target.
 * @param shape Shape handed to the expansion target.
 * @param onClick Click action handed to the expansion target.
 * @param expansion Item-side expansion; wanted only while this item owns the host or the pointer rests on it.
 * @param modifier Modifier for the row.
 * @param content The collapsed row.
 */
@Composable
fun InlineExpansion(
    host: InlineExpansionHostState,
    clipped: Boolean,
    surface: Color,
    shape: Shape,
    onClick: () -> Unit,
    expansion: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // One target per row, for the row's lifetime.
    val target = remember { ExpansionTarget() }
    // Forwards wheel motion from the expansion to the nested-scroll parent.
    val scrollDispatcher = remember { NestedScrollDispatcher() }
    // Whether the pointer is over the row itself.
    val anchorHovered = remember { mutableStateOf(false) }

    // While the host reports scrolling, no expansion is wanted.
    val scrolling = host.scrolledAt != null
    // Whether this row's target currently holds the host's expansion.
    val owned = host.expandedTarget === target
    // Wanted when the row overflows, nothing scrolls, and the pointer is over the row or over its own expansion.
    val wanted = clipped &&
        !scrolling &&
        (anchorHovered.value || owned && host.expansionHovered)

    // Push the latest parameters to the target after every successful composition.
    SideEffect {
        // The target's fields are replaced here each time, so the host always reads the lambdas
        // and values of the latest committed composition rather than ones captured earlier.
        target.surface = surface
        target.shape = shape
        target.expansion = expansion
        target.onClick = onClick
        // The height is read when the callback runs, not when it is built. For example, a 40 px
        // row and a delta of (0, 1) post an available offset of (0, -40), while a row not yet
        // measured posts zero.
        target.onScroll = { delta ->
            // Scroll by the row height per unit of wheel delta, in the opposite direction.
            val page = target.size.height.toFloat()
            scrollDispatcher.dispatchPostScroll(
                consumed = Offset.Zero,
                available = -delta * page,
                source = NestedScrollSource.UserInput,
            )
        }
    }

    // Show at once on hover; on leave, hide after a short grace so the pointer can travel from the row to its
    // expansion. Keyed on `wanted`, so a hover change cancels a pending grace.
    LaunchedEffect(wanted) {
        // Only the first hover after a change reaches this branch, because the effect restarts
        // solely when wanted flips.
        if (wanted) {
            host.show(target)
        } else {
            // A collapse caused by scrolling, or for a target that no longer holds the expansion, takes no grace.
            if (host.expandedTarget === target && !scrolling) delay(HIDE_GRACE_MILLIS)
            // This runs only if wanted has not flipped back during the delay. A flip cancels this
            // coroutine, so the restarted effect shows again instead of hiding. Here scrolling is
            // the value captured when the effect launched.
            host.hide(target)
        }
    }
    // A row leaving composition must not keep holding the expansion.
    DisposableEffect(target) {
        // The key is the remembered target, so this runs once, when the row is disposed.
        onDispose { host.hide(target) }
    }

    // The offset is updated only while the host has coordinates; otherwise the target keeps its
    // previous offset.
    Box(
        modifier = modifier
            // Connects the dispatcher to the nested-scroll parent.
            .nestedScroll(PassThroughScroll, scrollDispatcher)
            .onGloballyPositioned { coordinates ->
                target.size = coordinates.size
                // Position of the row in the host's coordinates.
                host.coordinates?.let { frame ->
                    target.offset = frame.localPositionOf(coordinates, Offset.Zero).round()
                }
            }
            .onHover { anchorHovered.value = it },
        contentAlignment = Alignment.TopStart,
    ) {
        // Only the collapsed row is composed here.
        content()
    }
}
