/*
 * Animates prompt pills two ways: showing or hiding one pill, and swapping a pill's contents. Both
 * use motion helpers on a 160 ms timed pace. Both draw the pill body through one shared spaced,
 * vertically centred row, so the two kinds of pill lay out alike.
 */
package com.welterex.neo.ui.foundation.prompt

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welterex.neo.ui.foundation.motion.MotionEdge
import com.welterex.neo.ui.foundation.motion.MotionPace
import com.welterex.neo.ui.foundation.motion.MotionTransitions

/**
 * Duration is fixed at 160 ms and only the delay varies, so callers can stagger pills; a delay of
 * 80 waits 80 ms before moving.
 */
private fun pillPace(delayMillis: Int) = MotionPace.Timed(durationMillis = 160, delayMillis = delayMillis)

/**
 * Enter and exit both use the start edge with fading, so a pill leaves the way it came.
 */
private fun pillEnter(delayMillis: Int): EnterTransition =
    MotionTransitions.slideIn(MotionEdge.Start, pillPace(delayMillis))

private fun pillExit(delayMillis: Int): ExitTransition =
    MotionTransitions.slideOut(MotionEdge.Start, pillPace(delayMillis))

/**
 * The RowScope receiver means this must be called inside a Row.
 */
@Composable
fun RowScope.PromptPillVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enterDelayMillis: Int = 0,
    exitDelayMillis: Int = 0,
    content: @Composable RowScope.() -> Unit,
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = pillEnter(enterDelayMillis),
        exit = pillExit(exitDelayMillis),
    ) {
        PromptPillRow(content)
    }
}

@Composable
fun <T> PromptPillCrossfade(
    target: T,
    modifier: Modifier = Modifier,
    contentKey: (T) -> Any? = { it },
    content: @Composable RowScope.(T) -> Unit,
) {
    // With the default identity key, any unequal target crossfades. A key that maps two targets to
    // one value swaps content without animating.
    AnimatedContent(
        targetState = target,
        modifier = modifier,
        transitionSpec = { PillContentTransform },
        contentAlignment = Alignment.CenterStart,
        label = "PromptPillCrossfade",
        contentKey = contentKey,
    ) { shown ->
        PromptPillRow { content(shown) }
    }
}

/**
 * Built once and returned for every change.
 */
private val PillContentTransform: ContentTransform = MotionTransitions.crossfade()

@Composable
private fun PromptPillRow(content: @Composable RowScope.() -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(PromptPillDefaults.contentSpacing),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
