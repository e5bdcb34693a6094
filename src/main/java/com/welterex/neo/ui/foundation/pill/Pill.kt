/*
 * Draws a compact row for the prompt controls in which one interaction source drives both the
 * painted hover surface and the width cap. The affordance modifier is chosen from `enabled` and
 * `onClick`, and the width cap from `enabled`, hover and `active`. Both go into a single modifier
 * chain on the `Row`, and the content is tinted through `DisabledContentColor`.
 */
package com.welterex.neo.ui.foundation.pill

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.welterex.neo.ui.foundation.motion.Motion
import com.welterex.neo.ui.foundation.prompt.DisabledContentColor
import com.welterex.neo.ui.foundation.prompt.PromptPillDefaults
import com.welterex.neo.ui.foundation.prompt.promptHoverSurface
import com.welterex.neo.ui.foundation.prompt.promptPillHeight

/**
 * Compact pill shared by the prompt controls: one hover/selected surface, shape, height and
 * content spacing.
 *
 * `maxWidth` caps the pill's width at rest; while an enabled pill is hovered or `active`, the cap
 * is lifted so the content can grow to its full width, with size changes animated over 160ms.
 * `minWidth` is always kept as the lower bound.
 *
 * `onClick == null` is the non-clickable case: the pill only tracks hover (so it still grows on
 * hover) and paints no surface.
 */
@Composable
fun Pill(
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = false,
    minWidth: Dp = Dp.Unspecified,
    maxWidth: Dp = Dp.Unspecified,
    horizontalPadding: Dp = PromptPillDefaults.horizontalPadding,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    content: @Composable RowScope.() -> Unit,
) {
    // This reads the same source that the affordance below attaches to. When the pill is disabled,
    // nothing here tracks hover. Hover can then come only from a caller-shared source, and
    // `collapsedMax` ignores it anyway because it also checks `enabled`.
    val hovered by interactionSource.collectIsHoveredAsState()
    // `!enabled` is checked first, so a disabled pill with an `onClick` gets no surface or click
    // handling. As a result, the `enabled` passed to `promptHoverSurface` is always true in that
    // branch.
    val affordance = when {
        // Disabled → inert: no affordance that would read as clickable.
        !enabled -> Modifier
        // Non-clickable pill → hover-only tracking, no painted affordance.
        onClick == null -> Modifier.hoverable(interactionSource)
        // Clickable → the shared hover surface.
        else -> Modifier.promptHoverSurface(PromptPillDefaults.shape, null,
            onClick = onClick, interactionSource = interactionSource, enabled = enabled, active = active)
    }
    // An enabled pill that is hovered or active drops its width cap.
    val collapsedMax = if (enabled && (hovered || active)) Dp.Unspecified else maxWidth

    // `animateContentSize` comes before `widthIn`, so lifting the cap animates. For example, with
    // `maxWidth` 120.dp and 200.dp of content, hovering grows the pill from 120 to 200 over 160ms.
    // The affordance sits before `padding`, so the surface and its click area include the padding.
    Row(
        modifier = modifier
            .animateContentSize(Motion.timed(PromptPillDefaults.SIZE_CHANGE_MILLIS))
            .widthIn(min = minWidth, max = collapsedMax)
            .heightIn(min = promptPillHeight())
            .then(affordance)
            .padding(
                horizontal = horizontalPadding,
                vertical = PromptPillDefaults.verticalPadding,
            ),
        horizontalArrangement = Arrangement.spacedBy(PromptPillDefaults.contentSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Content is tinted according to the enabled state.
        DisabledContentColor(enabled, content)
    }
}
