/*
 * Lays out prompt segments as a row of pills joined by dividers, revealing links in order as they
 * become ready and staggering their entry and exit. The plain helpers compute how many links show
 * and each link's delays, and the composable feeds them the visible count kept from the previous
 * composition. When the generation changes, the old segments stay on screen while all but the
 * first collapse, and the new generation is taken over only after collapseMillis has passed.
 */
package com.welterex.neo.ui.foundation.prompt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration.Companion.milliseconds

/**
 * Shows the run of Ready links plus one Pending link right after it; any other non-ready state
 * stops the chain before that link. For example, Ready, Ready, Pending, Ready gives 3, and an
 * empty list gives 0.
 */
fun visibleLinkCount(
	readiness: List<PromptSegmentReadiness>,
): Int {
	val firstBlocking = readiness.indexOfFirst {
		it != PromptSegmentReadiness.Ready
	}
	return when {
		firstBlocking == -1 -> readiness.size
		readiness[firstBlocking] == PromptSegmentReadiness.Pending -> firstBlocking + 1
		else -> firstBlocking
	}
}

fun enterDelayMillis(
	index: Int,
	previouslyVisible: Int,
): Int {
	// Links that were already shown appear at once, and newly revealed ones follow 220ms apart:
	// with previouslyVisible 2, index 2 waits 220ms and index 3 waits 440ms.
	return if (index < previouslyVisible) {
		0
	} else {
		(index - previouslyVisible + 1) * PromptPillDefaults.CHAIN_STAGE_MILLIS
	}
}

// Backward stagger: link (previouslyVisible - 1) leaves first at delay 0,
// then each link toward the front leaves 90ms later.
fun exitDelayMillis(
	index: Int,
	previouslyVisible: Int,
): Int = (previouslyVisible - 1 - index)
	.coerceAtLeast(0) * PromptPillDefaults.CHAIN_STAGGER_MILLIS

// Time until the last staggered exit (index 1; the first link stays)
// has started, plus a fixed allowance for its collapse.
fun collapseMillis(previouslyVisible: Int): Int {
	val leaving = previouslyVisible - 1
	return if (leaving <= 0) {
		0
	} else {
		// With previouslyVisible 3, index 1 starts leaving after (3 - 1 - 1) * 90 = 90ms, plus 160
		// gives 250ms.
		exitDelayMillis(
			index = 1,
			previouslyVisible = previouslyVisible,
		) + PromptPillDefaults.SIZE_CHANGE_MILLIS
	}
}

@Composable
fun RowScope.PromptSegmentChain(
	links: ImmutableList<PromptSegment>,
	dividerColor: Color,
	spacing: Dp,
	modifier: Modifier = Modifier,
	generation: String? = null,
	leadingSpacing: Dp = 0.dp,
) {
	// Remembered once and updated in SideEffect, so each composition sees the segments and visible
	// count that the last applied composition showed.
	val chainSnapshot = remember {
		ChainSnapshot(
			segments = links,
			visibleCount = visibleLinkCount(
				links.map { it.readiness },
			),
		)
	}
	var shownGeneration by remember {
		mutableStateOf(generation)
	}
	val switching = generation != shownGeneration
	val displayed = if (switching) {
		// Keep showing the previous segments until the new generation
		// has been taken over after the collapse delay.
		chainSnapshot.segments
	} else {
		links
	}
	val displayedCount = displayed.size
	val visibleCount = if (switching) {
		// While switching, at most the first link stays visible.
		minOf(1, displayedCount)
	} else {
		visibleLinkCount(
			readiness = displayed.map { it.readiness },
		)
	}
	// Read before this composition's SideEffect runs, so the delays stagger against the count from
	// the previous frame.
	val previouslyVisible = chainSnapshot.visibleCount
	SideEffect {
		// Record what this composition shows; during a switch the
		// previous segments are kept.
		if (!switching) chainSnapshot.segments = links
		chainSnapshot.visibleCount = visibleCount
	}
	// Restarts on every generation change, so a newer generation cancels a pending delay and waits
	// again.
	LaunchedEffect(generation) {
		if (generation != shownGeneration) {
			delay(
				collapseMillis(
					previouslyVisible = previouslyVisible,
				).milliseconds,
			)
			shownGeneration = generation
		}
	}
	// Keyed by segment key so each segment's state follows that segment when the list changes.
	val states = displayed.mapIndexed { index, segment ->
		key(segment.key) {
			rememberPromptSelectorSegmentState(
				concaveStart = index > 0,
			)
		}
	}.toImmutableList()
	val dividerWidth = PromptPillDefaults.DividerWidth
	val dividerSpan = dividerWidth + spacing * 2
	// Room reserved ahead of a following segment: the divider span
	// plus half the pill height.
	val concaveBleed = dividerSpan + promptPillHeight() / 2

	// Segments that are no longer expanded but have not fully collapsed yet.
	val collapsing by remember(states) {
		derivedStateOf {
			states.filter {
				!it.expanded && it.expansion.value > 0f
			}.toSet()
		}
	}

	displayed.forEachIndexed { index, segment ->
		key(segment.key) {
			val visible = index < visibleCount
			val enterDelay = enterDelayMillis(
				index = index,
				previouslyVisible = previouslyVisible,
			)
			val exitDelay = exitDelayMillis(
				index = index,
				previouslyVisible = previouslyVisible,
			)
			if (index > 0) {
				PromptPillVisibility(
					visible = visible,
					enterDelayMillis = enterDelay,
					exitDelayMillis = exitDelay,
				) {
					PromptPillDivider(
						color = dividerColor,
						segments = states,
						modifier = Modifier.padding(horizontal = spacing),
					)
				}
			}
			val state = states[index]
			// Only the first segment receives the caller's modifier and leading inset.
			PromptSelectorSegmentSlot(
				state = state,
				collapsedMaxWidth = segment.collapsedMaxWidth,
				modifier = (if (index == 0) modifier else Modifier).weight(1f, fill = false),
				visible = visible,
				coveredBy = states.getOrNull(index - 1),
				gapToCover = if (index > 0) dividerSpan else 0.dp,
				startBleed = if (index > 0) concaveBleed else 0.dp,
				enterDelayMillis = enterDelay,
				exitDelayMillis = exitDelay,
				expansionBlocked = collapsing.any {
					// A segment hides its content while any other segment is still collapsing.
					it != states[index]
				},
				leadingGap = if (index == 0) {
					leadingSpacing
				} else {
					0.dp
				},
			) {
				segment.content(
					states[index],
				)
			}
			// Given the RowScope so trailing content is placed after this segment inside the same
			// key.
			segment.trailing(this)
		}
	}
}
