/*
 * Renders one subscription plan as a selectable card by mapping PlanCardUiState into the
 * foundation card's content model. PlanCard converts badges and facts through badgeOf and factOf,
 * and hands Price to the card as a slot lambda so the price row is composed inside it. The two
 * mappers are read-only composables, so they can resolve text during composition without emitting
 * UI.
 */
package com.welterex.neo.frontend.account.presentation.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welterex.neo.frontend.account.presentation.state.PlanBadge
import com.welterex.neo.frontend.account.presentation.state.PlanCardUiState
import com.welterex.neo.frontend.account.presentation.state.PlanFactUiState
import com.welterex.neo.frontend.account.presentation.state.PlanPriceUiState
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.card.CardFact
import com.welterex.neo.ui.foundation.card.CardSelection
import com.welterex.neo.ui.foundation.card.SelectableCard
import com.welterex.neo.ui.foundation.card.SelectableCardContent
import com.welterex.neo.ui.foundation.text.BadgeSpec
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.NeoColors
import kotlinx.collections.immutable.toImmutableList
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * One subscription option rendered on a [SelectableCard]: title, badges, fact rows and a price
 * row. The selection state from [CardSelection] is only shown when the card is clickable.
 */
@Composable
public fun PlanCard(
    card: PlanCardUiState,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    // Selection is passed as null when there is no onClick, so selected=true with onClick=null
    // shows no selected state.
    SelectableCard(
        content = SelectableCardContent(
            accent = card.accent,
            title = rawText(card.title),
            badges = card.badges.map { badgeOf(it) }.toImmutableList(),
            facts = card.facts.map { factOf(it) }.toImmutableList(),
            enabled = enabled,
        ),
        selection = if (onClick != null) CardSelection(selected = selected) else null,
        onClick = onClick,
        modifier = modifier,
        trailing = { Price(card.price) },
    )
}

/**
 * The price row: a bold amount with an optional period and struck-through regular price,
 * followed by an optional note.
 */
@Composable
private fun Price(price: PlanPriceUiState) {
    // Amount and period share this Info colour, while the regular price and the note use the
    // theme's info text colour instead.
    val accent = NeoColors.of(Severity.Info)
    Column(verticalArrangement = Arrangement.spacedBy(PriceSpacing)) {
        // FlowRow lets amount, period and regular price wrap onto a new line on a narrow card, and
        // bottom alignment lines up the bottoms of the 11 sp texts with the 16 sp amount.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(PeriodGap),
            itemVerticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = rawText(price.amount),
                color = accent,
                fontSize = PriceSize,
                fontWeight = FontWeight.Bold,
            )
            // A null period, regular price or note just omits that Text, so a price with only an
            // amount renders a single Text and nothing below it.
            price.period?.let { period ->
                Text(
                    text = period,
                    modifier = Modifier.testTag("planCard.period"),
                    color = accent,
                    fontSize = SmallTextSize,
                )
            }
            price.regular?.let { regular ->
                Text(
                    text = regular,
                    color = JewelTheme.globalColors.text.info,
                    fontSize = SmallTextSize,
                    textDecoration = TextDecoration.LineThrough,
                )
            }
        }
        // The note sits below the row, PriceSpacing (2 dp) away, rather than wrapping with the
        // price items.
        price.note?.let { note ->
            Text(
                text = note,
                modifier = Modifier.testTag("planCard.note"),
                color = JewelTheme.globalColors.text.info,
                fontSize = SmallTextSize,
            )
        }
    }
}

/** Included facts get a check mark, excluded ones a neutral cross. */
@Composable
@ReadOnlyComposable
private fun factOf(fact: PlanFactUiState): CardFact =
    if (fact.included) {
        CardFact(fact.text.asString(), null, AllIconsKeys.Actions.Checked)
    } else {
        CardFact(fact.text.asString(), Severity.Neutral, AllIconsKeys.Actions.Close)
    }

/**
 * As an expression with no else branch, this when must cover every badge kind, so adding a badge
 * kind needs a branch here.
 */
@Composable
@ReadOnlyComposable
private fun badgeOf(badge: PlanBadge): BadgeSpec =
    when (badge) {
        is PlanBadge.Label -> BadgeSpec(badge.text, Severity.Info)
        PlanBadge.Current -> BadgeSpec(stringResource("account.plan.current"), Severity.Success)
    }

/**
 * The 16 sp amount stands above the 11 sp period, regular price and note; 4 dp separates row
 * items.
 */
private val PriceSize = 16.sp
private val SmallTextSize = 11.sp
private val PriceSpacing = 2.dp
private val PeriodGap = 4.dp
