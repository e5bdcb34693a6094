/*
 * Renders the onboarding plan step as one column whose content depends on the step's body state,
 * and hands every user gesture back to the caller as a PlanStepAction instead of changing state
 * itself. PlanStep draws each branch's heading and passes the plan-picking branch to Choose.
 * Choose holds the only local UI state, a saveable flag for whether extra cards are revealed. The
 * primary button is added after the body for every branch except loading. The test tags for
 * progress, error and link are reused across branches, so each tag names a role, not a single
 * node.
 */
package com.welterex.neo.frontend.onboarding.presentation.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.frontend.account.presentation.component.ComparePlansLink
import com.welterex.neo.frontend.account.presentation.component.PlanCard
import com.welterex.neo.frontend.onboarding.presentation.action.PlanStepAction
import com.welterex.neo.frontend.onboarding.presentation.state.PlanBody
import com.welterex.neo.frontend.onboarding.presentation.state.PlanStepUiState
import com.welterex.neo.frontend.onboarding.presentation.theme.OnboardingDefaults
import com.welterex.neo.ui.foundation.card.ErrorCard
import com.welterex.neo.ui.foundation.disclosure.ExpandingVisibility
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.StepHead
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.ExternalLink
import org.jetbrains.jewel.ui.component.Link

// <editor-fold desc='Plan'>
/**
 * Plan step view that switches on [PlanBody]:
 *  - [PlanBody.Loading]       — shimmered caption, no primary button.
 *  - [PlanBody.Choose]        — tappable [PlanCard]s with a "Show more" disclosure,
 *                               optional shimmered payment progress + error.
 *  - [PlanBody.Covered]       — "covered" sentence + optional inline "change plan" link.
 *  - [PlanBody.Unavailable]   — error card.
 */
@Composable
fun PlanStep(
    state: PlanStepUiState,
    onAction: (PlanStepAction) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag("onboarding.plan"),
        verticalArrangement = Arrangement.spacedBy(OnboardingDefaults.BodySpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // Reading state.body once into body lets each branch smart-cast to its subtype and read
        // that subtype's fields directly.
        when (val body = state.body) {
            is PlanBody.Loading -> {
                // Loading and Unavailable pass an empty subtitle, so only Covered and Choose show
                // text under the title.
                StepHead(state.title.asString(), subtitle = "")
                // Loading: shimmered caption only; the primary button is hidden below.
                ShimmerText(
                    text = body.label.asString(),
                    modifier = Modifier.testTag("onboarding.progress"),
                )
            }

            is PlanBody.Unavailable -> {
                StepHead(state.title.asString(), subtitle = "")
                ErrorCard(
                    title = body.message.asString(),
                    modifier = Modifier.testTag("onboarding.error"),
                )
            }

            is PlanBody.Covered -> {
                StepHead(state.title.asString(), subtitle = body.sentence.asString())
                // The change-plan link appears only when the body's changePlan flag is true, and
                // clicking it only emits ChangePlan.
                if (body.changePlan) {
                    ExternalLink(
                        text = stringResource("onboarding.plan.changePlan"),
                        onClick = { onAction(PlanStepAction.ChangePlan) },
                        modifier = Modifier.testTag("onboarding.link"),
                    )
                }
            }

            is PlanBody.Choose -> {
                Choose(title = state.title.asString(), body = body, onAction = onAction)
            }
        }

        // This check reads state.body again because the when's body binding is out of scope here,
        // so the button appears for Unavailable, Covered and Choose.
        if (state.body !is PlanBody.Loading) {
            StepPrimaryButton(state.primary, onAction)
        }
    }
}

@Composable
private fun Choose(
    title: String,
    body: PlanBody.Choose,
    onAction: (PlanStepAction) -> Unit,
) {
    // The expanded flag in this column is saved by its position in the composition, not per body,
    // so it stays set when the card list changes.
    Column(verticalArrangement = Arrangement.spacedBy(OnboardingDefaults.BodySpacing)) {
        StepHead(title = title, subtitle = stringResource("onboarding.plan.subtitle"))
        // Cards in [PlanBody.Choose.collapsed] are always shown; a single toggle reveals all the others.
        var expanded by rememberSaveable { mutableStateOf(false) }
        // Wrapping each card in key(card.id) ties its composition and visibility animation to the
        // id, not the list index, so reordering cards does not move state between them.
        body.cards.forEach { card ->
            key(card.id) {
                // A card is visible if the toggle is open or the card is in collapsed. For
                // example, with 5 cards and 2 in collapsed, 2 show by default and all 5 show after
                // expanding.
                ExpandingVisibility(expanded || card in body.collapsed) {
                    PlanCard(
                        card = card,
                        selected = body.selectedId == card.id,
                        enabled = card.selectable,
                        onClick = {
                            if (card.selectable && body.selectedId != card.id) {
                                // Only selectable cards that are not already selected emit
                                // SelectPlan, so tapping the current selection sends nothing.
                                onAction(PlanStepAction.SelectPlan(card.id))
                            }
                        },
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This compares only sizes. With 3 cards and all 3 in collapsed, nothing is hidden, so
            // the show more and show less link is not drawn.
            if (body.cards.size > body.collapsed.size) {
                Link(
                    text = stringResource(
                        if (expanded) "onboarding.plan.showLess" else "onboarding.plan.showMore",
                    ),
                    onClick = { expanded = !expanded },
                    modifier = Modifier.testTag("onboarding.togglePlans"),
                )
            }
            // The weighted spacer takes the leftover width, which pushes ComparePlansLink to the
            // row's end whether or not the toggle is present.
            Spacer(Modifier.weight(1f))
            ComparePlansLink(onClick = { onAction(PlanStepAction.ComparePlans) })
        }

        // When progress is null, neither the shimmer nor the refresh link is shown.
        body.progress?.let { progress ->
            ShimmerText(
                text = progress.asString(),
                modifier = Modifier.testTag("onboarding.progress"),
            )
            // Lets the user re-check the payment while it is in progress.
            Link(
                text = stringResource("onboarding.plan.refresh"),
                onClick = { onAction(PlanStepAction.RefreshPayment) },
                modifier = Modifier.testTag("onboarding.link"),
            )
        }
        // The error is checked separately from progress, so a progress line and an error card can
        // appear together.
        body.error?.let { error ->
            ErrorCard(title = error.asString(), modifier = Modifier.testTag("onboarding.error"))
        }
    }
}

// </editor-fold>
