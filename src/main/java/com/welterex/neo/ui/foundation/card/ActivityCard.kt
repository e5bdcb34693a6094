/*
 * Draws a collapsible activity card: a header row holding an icon slot, a title that takes the
 * spare width, an optional status dot with a label, optional trailing content and a chevron, with
 * a details column below it. The headerStyle value decides two things. It sets how the header
 * responds to clicks, with HoverRow using hoverRowSurface and Disclosure using a plain clickable
 * plus a chevron. It also sets how the details are padded. The caller owns the expansion state,
 * and the card only reports the requested new value through onExpandedChange. ElapsedTimeText
 * shows an m:ss timer that updates once a second until an end time is supplied.
 */
package com.welterex.neo.ui.foundation.card

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.dot.StatusDot
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.rememberShimmerPhase
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.stringResource

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * 项目自绘的活动卡片。图标槽位位于标题前；右侧状态视觉可选。
 */
@Composable
fun ActivityCard(
    visuals: ActivityCardVisuals,
    titleContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    onExpandedChange: (Boolean) -> Unit = {},
    trailingHeaderContent: (@Composable RowScope.() -> Unit)? = null,
    headerStyle: ActivityCardHeaderStyle = ActivityCardHeaderStyle.Disclosure,
    expandedContent: (@Composable () -> Unit)? = null,
) {
    // The same key supplies the click label and the chevron's description, so both name the action
    // a click will take: "collapse" while expanded and "expand" while collapsed.
    val toggleKey = if (expanded) "foundation.details.collapse" else "foundation.details.expand"
    val toggleLabel = stringResource(toggleKey)
    // Toggling is only offered when there is something to expand.
    val toggleAction = remember(onExpandedChange, expanded) {
        { onExpandedChange(!expanded) }
    }.takeIf { expandedContent != null }
    // Remembered so hover and press state survive recomposition; only the HoverRow branch uses it.
    val interactionSource = remember { MutableInteractionSource() }

    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        // HoverRow is checked first, so it always gets the hover surface, even with no expandable
        // content, in which case its onClick is null. With Disclosure and no content, the header
        // gets no click handling at all.
        val headerModifier = when {
            headerStyle == ActivityCardHeaderStyle.HoverRow -> {
                Modifier.hoverRowSurface(
                    interactionSource = interactionSource,
                    onClickLabel = toggleLabel,
                    onClick = toggleAction,
                )
            }
            toggleAction != null -> {
                Modifier.clickable(
                    onClickLabel = toggleLabel,
                    role = Role.Button,
                    onClick = toggleAction,
                )
            }
            else -> Modifier
        }

        // The minimum height keeps the header at least one line tall. Top alignment keeps the
        // icon, status and chevron beside the first line when the title wraps onto several lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(headerModifier)
                .heightIn(min = ActivityCardDefaults.headerLineHeight),
            horizontalArrangement = Arrangement.spacedBy(ActivityCardDefaults.headerSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            // HeaderLineBox is exactly one header line tall, so the icon centres on the first
            // title line rather than on the whole title.
            HeaderLineBox {
                HeaderIcon(visuals)
            }

            // weight(1f) gives the title all the width left after the fixed slots, which pushes
            // the status, trailing content and chevron to the far edge.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = ActivityCardDefaults.headerLineHeight),
                contentAlignment = Alignment.CenterStart,
            ) {
                titleContent()
            }

            // The status slot is added only when visuals.status is non-null, so the title widens
            // when it is absent.
            visuals.status?.let { status ->
                HeaderLineBox {
                    StatusVisual(status)
                }
            }

            if (trailingHeaderContent != null) {
                // A fixed one-line height centres the trailing items on the first title line. They
                // use the same spacing as the rest of the header.
                Row(
                    modifier = Modifier.height(ActivityCardDefaults.headerLineHeight),
                    horizontalArrangement = Arrangement.spacedBy(ActivityCardDefaults.headerSpacing),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    trailingHeaderContent()
                }
            }
            // The chevron appears only in Disclosure style with expandable content. HoverRow can
            // still toggle but shows no chevron.
            if (expandedContent != null && headerStyle == ActivityCardHeaderStyle.Disclosure) {
                HeaderLineBox {
                    Icon(
                        key = if (expanded) {
                            AllIconsKeys.General.ChevronUp
                        } else {
                            AllIconsKeys.General.ChevronDown
                        },
                        contentDescription = stringResource(toggleKey),
                        modifier = Modifier.size(ActivityCardDefaults.headerIconSize),
                    )
                }
            }
        }

        // Both conditions are needed, so expanded = true with null content draws no details
        // column.
        if (expanded && expandedContent != null) {
            // HoverRow indents the details by the surface's horizontal padding so they line up
            // with the header content inside the surface, and it adds bottom spacing. Disclosure
            // adds only the top spacing.
            val startPadding = when (headerStyle) {
                ActivityCardHeaderStyle.Disclosure -> 0.dp
                ActivityCardHeaderStyle.HoverRow -> HoverRowSurfaceDefaults.horizontalPadding
            }
            val bottomPadding = when (headerStyle) {
                ActivityCardHeaderStyle.Disclosure -> 0.dp
                ActivityCardHeaderStyle.HoverRow -> ActivityCardDefaults.detailsSpacing
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = startPadding,
                        top = ActivityCardDefaults.detailsSpacing,
                        bottom = bottomPadding,
                    ),
            ) {
                expandedContent()
            }
        }
    }
}

@Composable
private fun HeaderLineBox(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.height(ActivityCardDefaults.headerLineHeight),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
private fun HeaderIcon(visuals: ActivityCardVisuals) {
    // The fixed-size box keeps the slot's width even when icon is null, so titles line up across
    // cards with and without icons.
    Box(
        modifier = Modifier.size(ActivityCardDefaults.headerIconSize),
        contentAlignment = Alignment.Center,
    ) {
        visuals.icon?.let { icon ->
            Icon(
                key = icon,
                contentDescription = null,
                modifier = Modifier
                    .size(ActivityCardDefaults.headerIconSize)
                    .alpha(visuals.iconAlpha),
            )
        }
    }
}

@Composable
private fun StatusVisual(status: ActivityCardStatusVisuals) {
    // The phase is created only for shimmering statuses. The same phase is handed to both
    // StatusDot and ShimmerText, so the dot and the label animate in step.
    val phase = if (status.shimmer) rememberShimmerPhase() else null
    Row(
        horizontalArrangement = Arrangement.spacedBy(ActivityCardDefaults.headerSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusDot(
            color = status.color,
            size = ActivityCardDefaults.statusIconSize,
            pulse = status.pulse,
            phase = phase,
        )

        // The label is always a single line. The shimmer branch ellipsizes overflow, while the
        // plain branch disables wrapping and clips.
        status.label?.let { label ->
            if (phase != null) {
                ShimmerText(
                    text = label.asString(),
                    color = status.color,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = LocalTextStyle.current.copy(
                        fontSize = ActivityCardDefaults.headerSecondaryTextSize,
                    ),
                    phase = phase,
                )
            } else {
                BasicText(
                    text = label.asString(),
                    style = LocalTextStyle.current.copy(
                        color = status.color,
                        fontSize = ActivityCardDefaults.headerSecondaryTextSize,
                    ),
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
fun ElapsedTimeText(
    startedAtMillis: Long,
    modifier: Modifier = Modifier,
    endedAtMillis: Long? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    // Keyed on both times, so changing either one resets the state. A finished timer freezes at
    // endedAtMillis.
    val now = remember(startedAtMillis, endedAtMillis) {
        mutableLongStateOf(endedAtMillis ?: System.currentTimeMillis())
    }
    if (endedAtMillis == null) {
        // The ticking loop exists only while endedAtMillis is null. Once an end time arrives, this
        // effect leaves composition and is cancelled. A new startedAtMillis restarts it.
        LaunchedEffect(startedAtMillis) {
            while (true) {
                now.longValue = System.currentTimeMillis()
                // The display therefore updates once a second and can trail the real clock by up
                // to one second.
                delay(1_000L.milliseconds)
            }
        }
    }
    BasicText(
        text = formatElapsed(now.longValue - startedAtMillis),
        modifier = modifier,
        style = style,
        softWrap = false,
        maxLines = 1,
    )
}

private fun formatElapsed(elapsedMillis: Long): String {
    // A negative elapsed time, such as a start time later than now, is clamped to zero and shows
    // "0:00". For example, 125_400 ms gives 125 s, 2 minutes and 5 seconds, and the text "2:05".
    // Minutes never roll into hours, so 3_700 s shows "61:40".
    val totalSeconds = elapsedMillis.coerceAtLeast(0L) / 1_000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return "$minutes:${seconds.toString().padStart(2, '0')}"
}
