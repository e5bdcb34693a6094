/*
 * Shows or hides content with an enter and exit animation picked from an OpenEdge, clipping the
 * animated area to its bounds. SlidingVisibility passes the content to AnimatedVisibility wrapped
 * in InertWhileLeaving, which reads the transition's target state on each recomposition. Once that
 * target is PostExit, focus entry is cancelled and a full-size overlay consumes every pointer
 * event until the content leaves composition. Two private extensions map each OpenEdge to a
 * matching enter and exit transition pair.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.pointerInput
import com.welterex.neo.ui.foundation.motion.MotionEdge
import com.welterex.neo.ui.foundation.motion.MotionTransitions

@Composable
fun SlidingVisibility(
    visible: Boolean,
    openEdge: OpenEdge,
    modifier: Modifier = Modifier,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.clipToBounds(),
        enter = openEdge.slideIn(),
        exit = openEdge.slideOut(),
        content = { InertWhileLeaving(content = content) },
    )
}

// While the exit animation runs, focus cannot enter and pointer events are swallowed.
@Composable
fun AnimatedVisibilityScope.InertWhileLeaving(
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    // Becomes true as soon as visible turns false, so it covers the whole exit animation; if
    // visible flips back, the target returns to Visible and the content becomes interactive again.
    val leaving = transition.targetState == EnterExitState.PostExit
    Box(
        modifier =
            Modifier
                .focusProperties {
                    if (leaving) {
                        onEnter = { cancelFocusChange() }
                    }
                }.focusGroup(),
    ) {
        content()
        // The overlay is declared after content, so it sits on top and gets pointer events first.
        if (leaving) {
            Box(
                Modifier
                    .matchParentSize()
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            // This loop ends only when the pointerInput coroutine is cancelled,
                            // which happens when leaving becomes false and this Box leaves
                            // composition.
                            while (true) {
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    },
            )
        }
    }
}

private fun OpenEdge.slideIn(): EnterTransition =
    when (this) {
        OpenEdge.Top -> MotionTransitions.slideIn(MotionEdge.Top)
        OpenEdge.Bottom -> MotionTransitions.slideIn(MotionEdge.Bottom)
        // Both uses a fade in, not a slide.
        OpenEdge.Both -> MotionTransitions.fadeIn()
    }

private fun OpenEdge.slideOut(): ExitTransition =
    when (this) {
        OpenEdge.Top -> MotionTransitions.slideOut(MotionEdge.Top)
        OpenEdge.Bottom -> MotionTransitions.slideOut(MotionEdge.Bottom)
        OpenEdge.Both -> MotionTransitions.fadeOut()
    }
