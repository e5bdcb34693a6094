/*
 * Renders the balance part of the account panel as a titled section whose body depends on the
 * balance status. The carried balance of a Loaded or Refreshing status feeds the header's reset
 * text, while the status itself picks between a skeleton bar, the balance layout, an error card or
 * an empty body. The balance layout puts an optional remaining-budget bar above a row of metric
 * lines, with the same percentage shown as text beside them. The only outward call is onAction,
 * which the error card's retry uses to ask for a refresh.
 */
package com.welterex.neo.frontend.account.presentation.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.account.presentation.state.BalanceLine
import com.welterex.neo.frontend.account.presentation.state.BalanceUiState
import com.welterex.neo.frontend.account.presentation.state.BalanceUiStatus
import com.welterex.neo.frontend.account.presentation.theme.AccountPanelDefaults
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.card.ErrorCard
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.SkeletonLine
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import com.welterex.neo.ui.foundation.theme.NeoColors
import com.welterex.neo.ui.foundation.theme.NeoShapes
import com.welterex.neo.ui.foundation.tooltip.WithTooltip
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/**
 * Divisor that turns an integer percentage into the 0..1 width fraction of the bar fill, so 40
 * becomes 0.4f.
 */
private const val PERCENT = 100f

/**
 * The Balance sub-section. Renders from whatever balance the panel status **carries**
 * — shown directly for [Loaded][BalanceUiStatus.Loaded], and **dimmed** (via
 * [ShimmerText]) for [Refreshing][BalanceUiStatus.Refreshing], so a refresh keeps the
 * last numbers on screen. While the first snapshot loads this section shows a
 * [SkeletonLine] bar; if it failed, an [ErrorCard] with a retry.
 *
 * The "resets on" text of the carried balance is passed to the section header.
 */
@Composable
fun BalanceSection(
    balance: BalanceUiStatus,
    onAction: (AccountAction) -> Unit,
) {
    // Only Loaded and Refreshing carry a balance. Every other status leaves this null, so the
    // header gets no reset text.
    val shown = (balance as? BalanceUiStatus.Loaded)?.balance
        ?: (balance as? BalanceUiStatus.Refreshing)?.balance
    AccountPanelSection(
        stringResource("account.section.balance"),
        Modifier.testTag("accountSection.balance"),
        shown?.resetsOn?.asString(),
    ) {
        // The header is drawn for every status. For Absent only the section body stays empty.
        when (balance) {
            // The placeholder bar spans 45% of the width until the first snapshot arrives.
            BalanceUiStatus.Loading -> SkeletonLine(widthFraction = AccountPanelDefaults.BalanceSkeletonWidthFraction, color = JewelTheme.globalColors.text.info)
            is BalanceUiStatus.Loaded -> Balance(balance.balance, refreshing = false)
            is BalanceUiStatus.Refreshing -> Balance(balance.balance, refreshing = true)
            BalanceUiStatus.Unavailable -> Unavailable(onAction)
            BalanceUiStatus.Absent -> Unit
        }
    }
}

@Composable
private fun Balance(balance: BalanceUiState, refreshing: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(AccountPanelDefaults.RowSpacing)) {
        // A null remainingPercent drops the bar here and the percentage text at the end of the
        // row. Both read the same value, so they always appear together or not at all.
        balance.remainingPercent?.let { RemainingBar(it) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AccountPanelDefaults.RowSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1 gives the metric lines whatever width the percentage text leaves. A long
            // line is then ellipsized instead of pushing the percentage out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AccountPanelDefaults.RowSpacing),
            ) {
                balance.lines.forEach { BalanceRow(it, refreshing) }
            }
            balance.remainingPercent?.let { RemainingRow(it) }
        }
    }
}

/** Thin progress bar of the budget remaining: a track with a success-colored filled portion. */
@Composable
private fun RemainingBar(percent: Int) {
    // The same formatted text is also set as the bar's accessibility state description, so screen
    // readers announce the percentage the bar only shows visually.
    val remaining = stringResource("account.balance.remaining", percent)
    val fill = NeoColors.of(Severity.Success)
    val track = JewelTheme.globalColors.borders.normal
    Box(
        Modifier
            .fillMaxWidth()
            .height(AccountPanelDefaults.BalanceBarHeight)
            .clip(NeoShapes.pill)
            // alpha of the themed normal-border tone = a subtle track on every theme.
            .background(track.copy(alpha = AccountPanelDefaults.BalanceTrackAlpha))
            .semantics { stateDescription = remaining },
    ) {
        // The fill spans percent/100 of the track width, so 40 fills 0.4 of it. It is clipped to
        // the same pill shape, so its rounded end matches the track.
        Box(
            Modifier
                .fillMaxWidth(percent / PERCENT)
                .fillMaxHeight()
                .clip(NeoShapes.pill)
                .background(fill),
        )
    }
}

/** The `{n}% remaining` percentage shown beside the balance rows. */
@Composable
private fun RemainingRow(percent: Int) {
    // The remainingPercent is shown as given.
    Text(
        text = stringResource("account.balance.remaining", percent),
        color = JewelTheme.globalColors.text.info,
        maxLines = 1,
    )
}

/** One metric row: the full metric text on one line, ellipsized, with a full-text tooltip. */
@Composable
private fun BalanceRow(line: BalanceLine, refreshing: Boolean) {
    // The tooltip shows the full raw text, because the row itself is cut to one ellipsized line.
    WithTooltip(
        { Text(rawText(line.text)) },
        Modifier.fillMaxWidth(),
    ) {
        // A refreshing row is dimmed with a shimmer.
        if (refreshing) {
            // No color is passed here, so the dimmed look comes from ShimmerText. The loaded
            // branch below uses the themed info text color instead.
            ShimmerText(rawText(line.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
        } else {
            Text(rawText(line.text), color = JewelTheme.globalColors.text.info, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/** The first-load failure: an [ErrorCard] whose retry sends [AccountAction.RefreshAccount]. */
@Composable
private fun Unavailable(onAction: (AccountAction) -> Unit) = ErrorCard(
    stringResource("account.balance.failed"),
    onRetry = { onAction(AccountAction.RefreshAccount) },
)
