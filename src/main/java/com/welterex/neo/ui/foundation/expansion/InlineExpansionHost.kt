/*
 * Renders the host state's expanded target as a floating overlay above the wrapped content, and
 * feeds pointer positions back to that state. The outer box records its layout coordinates in the
 * state and reports scroll and move positions before its children see them. While the state holds
 * a target, a popup is placed at the target's offset and sized at least to its anchor. The popup
 * reports its own hover, scrolls and clicks back to the state and the target.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package com.welterex.neo.ui.foundation.expansion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.toOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.jewel.foundation.modifier.onHover

/** Creates and remembers an [InlineExpansionHostState] for an [InlineExpansionHost]. */
@Composable
fun rememberInlineExpansionHost(): InlineExpansionHostState = remember { InlineExpansionHostState() }

/**
 * [InlineExpansionHostState.expandedTarget], rendered as a positioned overlay. Wrap the region the
 * dwell should live in; anchors outside it leave the live frame untouched.
 *
 * Hover over the anchor is tracked by pointer position: scroll and move events over the host are
 * observed in the initial pass and reported to [host]. The expansion itself reports its own hover
 * through `onHover`, and scrolls over it are reported both to [host] (in host coordinates) and to
 * the target's scroll callback.
 */
@Suppress("ModifierNotUsedAtRoot")
@Composable
fun InlineExpansionHost(
    host: InlineExpansionHostState,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The Initial pass lets the host see positions before descendants consume the events. Only the
    // first pointer change is reported, and an event with no changes reports nothing.
    Box(
        modifier
            .onGloballyPositioned { host.coordinates = it }
            .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { event ->
                event.changes.firstOrNull()?.let { host.scrolled(it.position) }
            }
            .onPointerEvent(PointerEventType.Move, PointerEventPass.Initial) { event ->
                event.changes.firstOrNull()?.let { host.moved(it.position) }
            },
    ) {
        // Content is composed whatever the expansion state, so showing an expansion never removes
        // or re-lays out the anchor.
        content()

        // The overlay exists only while a target is set; clearing the target disposes the popup on
        // the next recomposition.
        host.expandedTarget?.let { target ->
            val density = LocalDensity.current
            // The popup lives outside the host's layout and lacks the host's pointer modifiers,
            // which is why its handlers below report to the host directly.
            Popup(
                popupPositionProvider = OverlayAt(target.offset),
                properties = ExpansionProperties,
            ) {
                // The background follows the size constraint, so it fills at least the anchor's
                // area. The click handler has no indication, so no press ripple is drawn.
                Box(
                    Modifier
                        // The expansion covers at least the anchor's size.
                        .sizeIn(
                            minWidth = with(density) { target.size.width.toDp() },
                            minHeight = with(density) { target.size.height.toDp() },
                        )
                        // The overlay exposes no semantics from its subtree.
                        .clearAndSetSemantics {}
                        .background(target.surface, target.shape)
                        // Hovering the expansion itself keeps the dwell alive.
                        .onHover { host.expansionHovered = it }
                        // The overlay isn't an ancestor of the content it hangs off, so it reports
                        // scrolls to the host itself, shifted into host coordinates.
                        .onPointerEvent(PointerEventType.Scroll) { event ->
                            event.changes.firstOrNull()?.let {
                                // An overlay position of (5, 3) with a target offset of (100, 40)
                                // is reported to the host as (105, 43).
                                host.scrolled(it.position + target.offset.toOffset())
                            }
                            // Scroll deltas of all changes are summed, so changes of (0, 1) and
                            // (0, 2) forward (0, 3). With no changes, the callback still runs with
                            // a zero delta.
                            target.onScroll(event.changes.fold(Offset.Zero) { acc, change ->
                                acc + change.scrollDelta
                            })
                        }
                        .clickable(indication = null, interactionSource = null) { target.onClick() },
                ) {
                    // The expansion may grow beyond the anchor's size, since only minimum bounds
                    // are set.
                    target.expansion()
                }
            }
        }
    }
}

/** Non-focusable, non-dismissing and unclipped: the overlay is placed by its position provider alone. */
private val ExpansionProperties = PopupProperties(
    focusable = false,
    dismissOnBackPress = false,
    dismissOnClickOutside = false,
    clippingEnabled = false,
)

private const val POINTER_JITTER_PX = 2f
