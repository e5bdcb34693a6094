/*
 * Renders a card from a SelectableCardContent, with a title row, up to three fact lines, an
 * optional trailing column behind a divider and an optional progress message with a bar.
 * SelectableCard works out once whether the card can be clicked and reuses that flag for hover
 * tracking, the hover fill and the click handler, so a disabled or selected card neither
 * highlights nor reacts. The surface modifiers come before the padding, so the fill and border
 * cover the whole card. Disabled content is dimmed region by region rather than as a whole, which
 * keeps the border and progress at full strength.
 */
package com.welterex.neo.ui.foundation.card

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.text.Badge
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.matchHighlighted
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.theme.InteractionFill
import com.welterex.neo.ui.foundation.theme.NeoColors
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IndeterminateHorizontalProgressBar
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey

/**
 * A selectable / actionable card surface. The entire surface is one click target.
 *
 * @param onClick `null` makes the card non-clickable; the hover highlight follows.
 * @param selection optional selection state; a selected card takes no clicks.
 * @param leading widgets placed immediately before the title.
 * @param actions trailing controls of the title row.
 * @param trailing optional column beside the title and facts, behind a vertical divider.
 */
@Composable
public fun SelectableCard(
    content: SelectableCardContent,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    selection: CardSelection? = null,
    leading: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // A null selection counts as not selected; comparing with true turns the nullable flag into a
    // plain Boolean.
    val isSelected = selection?.selected == true
    // A disabled or already selected card takes no clicks.
    val canClick = onClick != null && content.enabled && !isSelected

    // One remembered source serves both hoverableIf and collectIsHoveredAsState, so isHovered can
    // only become true while hoverableIf has attached hover tracking, which happens only when
    // canClick holds.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()

    // The selected property is set only when a selection is given, so a plain action card exposes
    // no selection state at all. The lambda is rebuilt only when selection or isSelected changes.
    val selectionSemantics: SemanticsPropertyReceiver.() -> Unit =
        remember(selection, isSelected) {
            { if (selection != null) selected = isSelected }
        }

    // The clickable and hoverable modifiers sit outside the padding, so the padded margin also
    // takes clicks and hover. The surface is drawn there too, so the fill and border span the full
    // card.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .testTag("selectableCard")
                .semantics(properties = selectionSemantics)
                .cardSurface(
                    selected = isSelected,
                    accent = content.accent,
                    hovered = isHovered && canClick,
                )
                .hoverableIf(canClick, interactionSource)
                .clickableIfPresent(onClick = onClick.takeIf { canClick })
                .padding(
                    horizontal = SelectableCardDefaults.horizontalPadding,
                    vertical = SelectableCardDefaults.verticalPadding,
                ),
        verticalArrangement = Arrangement.spacedBy(SelectableCardDefaults.spacing),
    ) {
        // Without trailing, the title row carries the actions. With trailing, the title and facts
        // move into a weighted column and the actions are not shown.
        if (trailing == null) {
            TitleRow(content, leading, actions)
            Facts(content)
        } else {
            // Measuring the height at IntrinsicSize.Min lets the divider's fillMaxHeight match the
            // taller of the two columns instead of stretching to all available height.
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(SelectableCardDefaults.columnGap),
            ) {
                // Weights 1f and 0.6f split the width left after the divider and gaps about 62.5%
                // to 37.5%; for example, 320dp gives 200dp here and 120dp to the trailing column.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(SelectableCardDefaults.spacing),
                ) {
                    // Actions are passed as null here, so any actions given together with trailing
                    // are dropped.
                    TitleRow(content, leading, actions = null)
                    Facts(content)
                }
                Divider(
                    orientation = Orientation.Vertical,
                    modifier = Modifier.fillMaxHeight().testTag("selectableCard.divider"),
                    color = dividerColor(),
                )
                // Dimming is applied to the whole trailing column, so the trailing slot needs no
                // enabled handling of its own.
                Column(
                    modifier =
                        Modifier
                            .weight(SelectableCardDefaults.TRAILING_WEIGHT)
                            .testTag("selectableCard.trailing")
                            .dimmedUnless(content.enabled),
                ) {
                    trailing()
                }
            }
        }

        // Progress comes after every other region and is not dimmed, so it stays at full alpha
        // even on a disabled card.
        content.progress?.let { message ->
            Column(modifier = Modifier.testTag("selectableCard.progress")) {
                ShimmerText(message)
                IndeterminateHorizontalProgressBar(
                    modifier = Modifier.fillMaxWidth().testTag("selectableCard.progressBar"),
                )
            }
        }
    }
}

/** Title + badges (+ optional actions) in one center-aligned row. */
@Composable
private fun TitleRow(
    content: SelectableCardContent,
    leading: (@Composable () -> Unit)?,
    actions: (@Composable () -> Unit)?,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SelectableCardDefaults.spacing),
    ) {
        FlowRow(
            modifier = Modifier.weight(1f).dimmedUnless(content.enabled),
            horizontalArrangement = Arrangement.spacedBy(SelectableCardDefaults.spacing),
            // Gap between wrapped badge rows.
            verticalArrangement = Arrangement.spacedBy(SelectableCardDefaults.badgeRowSpacing),
            // Center the leading mark, the title and the badges within each row.
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            leading?.invoke()
            // When titleMatch is present, matchHighlighted builds the styled string; otherwise the
            // raw title is wrapped in a plain AnnotatedString.
            Text(
                content.titleMatch?.let { matchHighlighted(content.title, it) }
                    ?: AnnotatedString(rawText(content.title)),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("selectableCard.title"),
            )
            // Badges share the FlowRow with the title, so when space runs out they wrap onto
            // further rows, separated by badgeRowSpacing.
            content.badges.forEach { spec ->
                Badge(text = spec.text, severity = spec.severity, modifier = Modifier.testTag("selectableCard.badge"))
            }
        }
        // Actions sit outside the FlowRow. The FlowRow's weight(1f) leaves them their measured
        // width, so they stay at the end of the row and never wrap.
        actions?.invoke()
    }
}

/** Up to three severity-tinted fact lines — text color carries the severity.
 * A fact with an icon gets a tinted circle before its text; the rest get a bullet. */
@Composable
private fun Facts(content: SelectableCardContent) {
    // Facts beyond the third are dropped without any indication. An empty list renders nothing.
    content.facts.take(SelectableCardDefaults.MaxFacts).forEach { fact ->
        val color = factColor(fact.severity)
        val itemModifier = Modifier.testTag("selectableCard.fact").dimmedUnless(content.enabled)
        val icon = fact.icon
        if (icon != null) {
            Row(
                modifier = itemModifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SelectableCardDefaults.factIconGap),
            ) {
                FactIconCircle(icon)
                Text(rawText(fact.text), color = color, fontSize = SelectableCardDefaults.factSize)
            }
        } else {
            // No icon: a bullet marks the line.
            Text(
                rawText("• " + fact.text),
                color = color,
                fontSize = SelectableCardDefaults.factSize,
                modifier = itemModifier,
            )
        }
    }
}

/** An icon in the info tone on a low-alpha circle of the same tone. */
@Composable
private fun FactIconCircle(icon: IconKey) {
    // The circle always uses the Info tone whatever the fact's severity, so only the text next to
    // it signals severity.
    val base = NeoColors.of(Severity.Info)
    Box(
        modifier =
            Modifier
                .testTag("selectableCard.factIcon")
                .size(SelectableCardDefaults.factIconCircle)
                .background(base.copy(alpha = SelectableCardDefaults.FactIconFillAlpha), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            key = icon,
            contentDescription = null,
            modifier = Modifier.size(SelectableCardDefaults.factIconSize),
            tint = base,
        )
    }
}

/**
 * Public so other views can color text the same way as the facts. A null severity maps to the
 * theme's normal text color; any other value maps to NeoColors.textColorOf.
 */
@Composable
@ReadOnlyComposable
public fun factColor(severity: Severity?): Color =
    if (severity == null) JewelTheme.globalColors.text.normal else NeoColors.textColorOf(severity)

/**
 * Uses the theme's info text color at half alpha, so the divider stays fainter than the text
 * beside it.
 */
@Composable
@ReadOnlyComposable
private fun dividerColor(): Color = JewelTheme.globalColors.text.info.copy(alpha = SelectableCardDefaults.DividerAlpha)

/** The card surface: accent fill, hover fill and border, all in the card shape. */
@Composable
private fun Modifier.cardSurface(
    selected: Boolean,
    accent: Boolean,
    hovered: Boolean,
): Modifier {
    // Selection wins over accent: a selected card gets the full accent border at the thicker
    // width, an accent card gets a 55% alpha accent border, and any other card gets the plain
    // border.
    val accentColor = NeoColors.focused
    val borderColor =
        when {
            selected -> accentColor
            accent -> accentColor.copy(alpha = SelectableCardDefaults.AccentBorderAlpha)
            else -> NeoColors.border
        }
    val borderWidth =
        if (selected) SelectableCardDefaults.selectedBorderWidth else SelectableCardDefaults.borderWidth
    // The accent fill is drawn first and the hover fill on top of it in the same shape, so
    // hovering an accent card blends both fills.
    val accentFill = if (accent) accentColor.copy(alpha = SelectableCardDefaults.AccentFillAlpha) else Color.Transparent
    return this
        .background(accentFill, SelectableCardDefaults.shape)
        .background(InteractionFill.rowFill(hovered), SelectableCardDefaults.shape)
        .border(borderWidth, borderColor, SelectableCardDefaults.shape)
}

/**
 * Without hoverable attached, the shared interaction source never emits hover events, which keeps
 * isHovered false on cards that cannot be clicked.
 */
private fun Modifier.hoverableIf(
    condition: Boolean,
    interactionSource: MutableInteractionSource,
): Modifier = if (condition) hoverable(interactionSource) else this

/**
 * The Button role gives accessibility services a clickable element. A null handler leaves the
 * modifier chain unchanged, so the card gets no click semantics.
 */
private fun Modifier.clickableIfPresent(onClick: (() -> Unit)?): Modifier =
    if (onClick == null) this else clickable(role = Role.Button, onClick = onClick)

/**
 * The alpha applies to everything the element draws, including its children, so a disabled region
 * fades to half opacity as a group.
 */
private fun Modifier.dimmedUnless(enabled: Boolean): Modifier =
    if (enabled) this else alpha(SelectableCardDefaults.DisabledAlpha)
