/*
 * Wraps AnimatedVisibility with the shared top-edge expand and collapse transitions from
 * MotionTransitions, and leaves the visibility flag to the caller.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welterex.neo.ui.foundation.motion.MotionEdge
import com.welterex.neo.ui.foundation.motion.MotionTransitions

/**
 * Caller-owns-state expand affordance.
 *
 * [AnimatedVisibility] expands [content] from the top edge when [visible] becomes true and
 * collapses it toward the top edge when [visible] becomes false. The content is inert while
 * it is leaving.
 *
 * The component does not clip its content.
 */
@Composable
fun ExpandingVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable AnimatedVisibilityScope.() -> Unit,
) {
    // Enter and exit use the same edge, so the collapse moves toward the edge the content grew
    // from.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = MotionTransitions.expand(MotionEdge.Top),
        exit = MotionTransitions.collapse(MotionEdge.Top),
    ) {
        // AnimatedVisibility keeps the content composed until its exit animation ends, so
        // InertWhileLeaving wraps it for that whole window.
        InertWhileLeaving(content)
    }
}
