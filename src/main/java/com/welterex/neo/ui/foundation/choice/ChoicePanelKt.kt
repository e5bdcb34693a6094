/*
 * Builds private Compose pieces for a choice panel: a height-capped scroll area and a horizontal
 * page transition. The scroll area shows a scrollbar only when its content overflows. When the
 * options block starts below the visible area, it overlays a pill that animates the scroll down to
 * it. optionsTop is read through a lambda, so the derived state follows layout changes.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import com.welterex.neo.ui.foundation.motion.Motion
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.component.VerticalScrollbar

/**
 * The scrollable region of the expanded panel, with the jump-to-options pill overlaid when
 * the option block is below the viewport.
 */
@Composable
internal fun ChoiceScrollViewport(
    scroll: ScrollState,
    optionsTop: () -> Int,
    jumpLabel: String,
    content: @Composable () -> Unit,
) {
    // The scope lets the pill's click launch the scroll animation as a coroutine.
    val scope = rememberCoroutineScope()
    // Int.MAX_VALUE marks an unmeasured options block and never shows the pill. For example, top
    // 900 with scroll 200 and viewport 600 gives 900 >= 800, so the options count as hidden.
    val optionsHidden by remember(scroll, optionsTop) {
        derivedStateOf {
            val top = optionsTop()
            top != Int.MAX_VALUE && top >= scroll.value + scroll.viewportSize
        }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(max = ChoiceDefaults.panelMaxHeight),
    ) {
        Box(Modifier.fillMaxWidth().verticalScroll(scroll)) { content() }
        // maxValue is zero when the content fits, so no scrollbar is drawn then.
        if (scroll.maxValue > 0) {
            VerticalScrollbar(
                scroll,
                Modifier.align(Alignment.CenterEnd),
                keepVisible = true,
            )
        }
        if (optionsHidden) {
            val jump = remember(scope, scroll, optionsTop) {
                {
                    // coerceAtLeast(0) keeps the target from going negative.
                    scope.launch { scroll.animateScrollTo(optionsTop().coerceAtLeast(0)) }
                    // Returning Unit makes the lambda () -> Unit instead of returning the launched
                    // Job.
                    Unit
                }
            }
            ChoiceJumpToOptionsPill(
                label = jumpLabel,
                onClick = jump,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = ChoiceDefaults.jumpPillBottomPadding),
            )
        }
    }
}

/**
 * Directional page transition: forward slides the next page in from the trailing edge and
 * pushes the previous one out the leading edge; backward does the opposite. Both sides also
 * fade, and no size transform is applied.
 */
internal fun pageTransition(forward: Boolean): ContentTransform {
    val dir = if (forward) 1 else -1
    val slide = Motion.medium<IntOffset>()
    val fade = Motion.short<Float>()
    // width / 3 uses integer division; with width 300, forward enters from +100 and exits toward
    // -100.
    return ContentTransform(
        slideInHorizontally(slide) { width -> width / 3 * dir } + fadeIn(fade),
        slideOutHorizontally(slide) { width -> -(width / 3) * dir } + fadeOut(fade),
        sizeTransform = null,
    )
}
