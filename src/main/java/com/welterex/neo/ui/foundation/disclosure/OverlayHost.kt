/*
 * Hosts one base screen with overlay panels that slide over it, each bound to a navigation
 * destination. The declared routes are parsed and checked, and the controller's current
 * destination decides which overlay is visible. Escape, handled on the outer box, steps back while
 * an overlay is open. A gesture watcher on the base screen closes the open overlay after a press
 * lands outside every panel. Panels take presses so that those presses never reach that watcher.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.welterex.neo.ui.foundation.navigation.NavigationController

/**
 * The navigation [OverlayHost]: one screen at the base plus declared overlays
 * that open as their own destinations. Escape, while an overlay is open, calls
 * [NavigationController.back], and a press on the screen outside every overlay
 * panel closes the open one through [NavigationController.close].
 *
 * Every declared overlay stays composed and is shown only while its destination
 * is current, opening from its declared [OpenEdge]. [overlayMaxWidth] caps every
 * overlay panel's horizontal extent — `Dp.Infinity` (the default) lets a panel
 * span the full content width — and the capped panel is centered.
 */
@Composable
fun <D : Any> OverlayHost(
    navigation: NavigationController<D>,
    modifier: Modifier = Modifier,
    overlayMaxWidth: Dp = Dp.Infinity,
    routes: OverlayHostScope<D>.() -> Unit,
) {
    // Parsed again on every recomposition, so invalid routes throw here and not later during
    // layout.
    val parsed = parseRoutes(routes)
    // Reading the flow as state recomposes the host whenever the destination changes, which opens
    // and closes panels.
    val current by navigation.current.collectAsState()
    // Escape is only claimed while this is true; otherwise the key event is left for other
    // handlers.
    val overlayOpen = parsed.overlays.any { it.destination == current }
    // The set is a key of pointerInput below, so the watcher restarts only when the declared
    // destinations change by equality.
    val declaredDestinations = parsed.overlays.map { it.destination }.toSet()
    Box(
        modifier = modifier.onKeyEvent { event ->
            if (overlayOpen && event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                navigation.back()
                // Returning true marks Escape as consumed; false lets the event propagate past the
                // host.
                true
            } else {
                false
            }
        },
    ) {
        // The base screen, watched for presses that should close an open overlay.
        Box(
            Modifier.pointerInput(navigation, declaredDestinations) {
                // The coroutine is cancelled and restarted if the controller instance or the
                // destination set changes.
                closeOnPressOutside(navigation, declaredDestinations)
            },
        ) {
            parsed.screen()
        }
        // Every declared overlay stays composed; only the one matching the
        // current destination is visible. [OpenEdge.Top] panels reuse
        // [TopDisclosurePanel].
        parsed.overlays.forEach { overlay ->
            key(overlay.destination) {
                // At most one overlay matches, because parseRoutes rejected duplicate
                // destinations.
                val open = current == overlay.destination
                // An empty pointer handler makes the panel a hit target, so a
                // press that starts on it never reaches the screen's
                // close-on-outside watcher below.
                val hitTarget = Modifier.pointerInput(Unit) {}
                // widthIn then fillMaxWidth fills up to the cap: with 1200dp available and a 600dp
                // cap, the panel is 600dp and centered; with Dp.Infinity it takes all 1200dp.
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxHeight()
                        .widthIn(max = overlayMaxWidth)
                        .fillMaxWidth(),
                ) {
                    when (overlay.edge) {
                        // The sheet stays inside this box, and its dismiss request closes this
                        // overlay by its own destination.
                        OpenEdge.Bottom -> BottomSheet(
                            visible = open,
                            onDismissRequest = { navigation.close(overlay.destination) },
                            header = overlay.header,
                            modifier = hitTarget.testTag(overlay.testTag),
                        ) {
                            Column(Modifier.fillMaxSize(), content = overlay.content)
                        }
                        // parseRoutes has already rejected Both, so only Top overlays reach this
                        // branch.
                        OpenEdge.Top, OpenEdge.Both -> TopDisclosurePanel(
                            open = open,
                            testTag = overlay.testTag,
                            modifier = hitTarget,
                            maxHeight = overlay.maxHeight,
                            header = { overlay.header() },
                            content = { overlay.content(this) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Watches presses without consuming them: when a press starts while one of
 * [declared] is the current destination, that overlay is closed once every
 * pointer has been released.
 */
private suspend fun <D : Any> PointerInputScope.closeOnPressOutside(
    navigation: NavigationController<D>,
    declared: Set<D>,
) {
    awaitEachGesture {
        // The Initial pass with requireUnconsumed = false sees the press before, and regardless
        // of, any consumption by controls inside the screen.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // The destination is captured at press time, so the close below targets that overlay even
        // if navigation moves during the gesture.
        val atPress = navigation.current.value
        // With no declared overlay current, the gesture is ignored and the loop waits for the next
        // one.
        if (atPress !in declared) return@awaitEachGesture
        do {
            // The Final pass lets children handle every event first, and nothing here consumes it.
            val event = awaitPointerEvent(pass = PointerEventPass.Final)
        } while (event.changes.any { it.pressed })
        // Runs only once no pointer is still pressed, so a multi-touch gesture closes once.
        navigation.close(atPress)
    }
}

/** Collects the declared routes and checks them: one screen, unique overlay destinations, no [OpenEdge.Both]. */
fun <D : Any> parseRoutes(routes: OverlayHostScope<D>.() -> Unit): OverlayRoutes<D> {
    val declared = OverlayHostScopeImpl<D>().apply(routes)
    // singleOrNull yields null for zero or several screens, so two screens fail with "got 2".
    val screen = requireNotNull(declared.screens.singleOrNull()) {
        "OverlayHost needs exactly one screen, got ${declared.screens.size}"
    }
    val destinations = declared.overlays.map { it.destination }
    // Destinations [A, B, A] give 2 distinct against 3 declared and throw.
    require(destinations.distinct().size == destinations.size) {
        "OverlayHost overlay destinations must be unique: $destinations"
    }
    require(declared.overlays.none { it.edge == OpenEdge.Both }) {
        "OverlayHost overlays slide from the top or the bottom edge"
    }
    return OverlayRoutes(screen, declared.overlays)
}
