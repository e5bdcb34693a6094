/*
 * Renders a compact context-usage pill for the chat composer. usagePresentationOf turns a
 * ContextUsageState into one UsagePresentation holding the percent label, the tooltip body, the
 * bar fraction and the severity. ContextUsageIndicator and its tooltip read only that object, so
 * the bar, the label and the tooltip always agree. One MutableInteractionSource tracks hover,
 * which switches the pill's background fill. Severity thresholds come from usageSeverity, which is
 * public so other code can use the same bands.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.welterex.neo.plugin.engine.core.ContextUsageState
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.text.CountRounding
import com.welterex.neo.ui.foundation.text.compactCount
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.InteractionFill
import com.welterex.neo.ui.foundation.theme.NeoColors
import com.welterex.neo.ui.foundation.theme.NeoShapes
import com.welterex.neo.ui.foundation.tooltip.WithTooltip
import kotlin.time.Duration
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.styling.TooltipMetrics
import org.jetbrains.jewel.ui.component.styling.TooltipStyle
import org.jetbrains.jewel.ui.component.styling.autoHideBehavior
import org.jetbrains.jewel.ui.component.styling.fullDisappearDelay
import org.jetbrains.jewel.ui.component.styling.regularDisappearDelay
import org.jetbrains.jewel.ui.theme.tooltipStyle
import androidx.compose.foundation.TooltipPlacement

/** Prefix of the percentage when the usage is only an estimate. */
public const val APPROX_MARKER: String = "~"

/**
 * Composer context-usage indicator. A compact pill: a severity-colored progress bar with the
 * percentage beside it, over the shared interaction fill. Hovering shows a tooltip with the
 * used and available token counts.
 */
@Composable
public fun ContextUsageIndicator(usage: ContextUsageState) {
    // The presentation is recomputed on every recomposition from the current state, so the
    // indicator holds no usage data of its own.
    val presentation = usagePresentationOf(usage)
    val tint = NeoColors.of(presentation.severity)
    // The track takes the surrounding content color, so the empty part of the bar follows the
    // theme rather than the severity tint.
    val against = LocalContentColor.current
    // remember keeps the same interaction source across recompositions. A new source each time
    // would drop hover events, and the fill would never change.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val shape = NeoShapes.pill
    val fill = InteractionFill.buttonFill(hovered = hovered)

    WithTooltip(
        tooltip = { ContextUsageTooltip(presentation) },
        style = contextUsageTooltipStyle(),
    ) {
        // The modifier order matters here. Clip and background come before padding, so the fill
        // covers the padded area. Hoverable also comes before padding, so the whole pill, padding
        // included, reacts to the pointer. The width stays between 86 and 112 dp.
        Row(
            modifier = Modifier
                .widthIn(min = 86.dp, max = 112.dp)
                .clip(shape)
                .background(fill, shape)
                .hoverable(source)
                .padding(horizontal = 8.dp, vertical = 3.dp)
                .testTag("context-usage-indicator"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The bar and the label share the same tint, so both change color together when the
            // severity crosses a threshold.
            ProgressBar(fraction = presentation.fraction, tint = tint, track = against)
            Text(
                text = rawText(presentation.percent),
                color = tint,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/** A short progress bar: track at low alpha over the foreground, the filled span at the severity tint. */
@Composable
private fun ProgressBar(
    fraction: Float,
    tint: Color,
    track: Color,
) {
    // The outer box is the track: a fixed 46 by 4 dp strip at 16% alpha, with the fill drawn from
    // its start.
    Box(
        modifier = Modifier
            .width(46.dp)
            .height(4.dp)
            .background(track.copy(alpha = 0.16f), NeoShapes.pill),
        contentAlignment = Alignment.TopStart,
    ) {
        // The filled span's width is the fraction of the 46 dp track. For example, a fraction of
        // 0.5 gives 23 dp.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .height(4.dp)
                .background(tint, NeoShapes.pill),
        )
    }
}

/** The tooltip body: a dimmed note when nothing is used, otherwise the used and available token counts with the percentage. */
@Composable
private fun ContextUsageTooltip(presentation: UsagePresentation) {
    // The when covers both UsageTooltip cases. NothingUsed comes only from the Unknown state.
    when (val body = presentation.usage) {
        UsageTooltip.NothingUsed -> Text(
            text = stringResource("prompt.contextUsage.nothingUsed"),
            color = LocalContentColor.current.copy(alpha = 0.55f),
            maxLines = 1,
            style = LocalTextStyle.current,
        )
        is UsageTooltip.Measured -> Text(
            text = stringResource(
                "prompt.contextUsage.measured",
                body.usedTokens,
                body.capacityTokens,
                presentation.percent,
            ),
            maxLines = 1,
            style = LocalTextStyle.current,
        )
    }
}

/** The theme's tooltip style with tighter padding, no show delay, and placement just above the indicator. */
@Composable
private fun contextUsageTooltipStyle(): TooltipStyle {
    // Colors, disappear delays and auto-hide behavior are taken from the theme unchanged. Only the
    // metrics are replaced: a zero show delay, 10 dp padding, and top-center to top-center
    // placement lifted 6 dp above the indicator.
    val base = JewelTheme.tooltipStyle
    return TooltipStyle(
        base.colors,
        TooltipMetrics(
            PaddingValues(10.dp),
            Duration.ZERO,
            CornerSize(8.dp),
            1.dp,
            4.dp,
            TooltipPlacement.ComponentRect(
                Alignment.TopCenter,
                Alignment.TopCenter,
                DpOffset(0.dp, (-6).dp),
            ),
            base.metrics.regularDisappearDelay,
            base.metrics.fullDisappearDelay,
        ),
        base.autoHideBehavior,
    )
}

private fun usagePresentationOf(usageState: ContextUsageState): UsagePresentation =
    when (usageState) {
        // An unknown state shows 0% with an empty bar and the success tint, so it looks the same
        // as low usage except for the tooltip.
        ContextUsageState.Unknown -> UsagePresentation("0%", UsageTooltip.NothingUsed, 0f, Severity.Success)
        is ContextUsageState.Known -> knownUsagePresentationOf(usageState)
    }

/**
 * For example, an approximate state with displayPercent 62 yields the label "~62%", a fraction of
 * 0.62 and Warning severity. The tooltip shows both token counts rounded to whole units by
 * compactCount.
 */
private fun knownUsagePresentationOf(usageState: ContextUsageState.Known): UsagePresentation {
    val usage = usageState.usage
    val displayPercent = usageState.displayPercent
    val approximate = usageState is ContextUsageState.Approximate
    val marker = if (approximate) APPROX_MARKER else ""
    return UsagePresentation(
        "$marker$displayPercent%",
        UsageTooltip.Measured(
            compactCount(usage.usedTokens.value, CountRounding.WholeUnits),
            compactCount(usage.contextWindowTokens.value, CountRounding.WholeUnits),
        ),
        displayPercent / 100f,
        displayPercent.usageSeverity(),
    )
}

/** Severity of a usage percentage: error from 75, warning from 50, success below. */
public fun Int.usageSeverity(): Severity =
    when {
        // Checks run from the highest threshold down, so 80 gives Error rather than Warning. At
        // the boundaries, 75 gives Error, 50 gives Warning and 49 gives Success.
        this >= 75 -> Severity.Error
        this >= 50 -> Severity.Warning
        else -> Severity.Success
    }
