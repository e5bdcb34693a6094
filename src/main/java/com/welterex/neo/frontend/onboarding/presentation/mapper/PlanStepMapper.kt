/*
 * Turns an onboarding snapshot and the payment-check status into the Plan step's screen state. map
 * asks AccessPolicy for the access status and picks one of four bodies. Only the NotCovered case
 * goes on to choose, which orders the catalog, builds cards through PlanCardMapper and picks the
 * primary button from the paid pick and the check status. collapsed trims the cards to a short
 * list that still shows the selected one, and sentence words the covered case. Nothing is kept
 * between calls, so the result depends only on the arguments.
 */
package com.welterex.neo.frontend.onboarding.presentation.mapper

import com.welterex.neo.account.AgentKind
import com.welterex.neo.account.PaidAccess
import com.welterex.neo.account.Plan
import com.welterex.neo.account.PlanId
import com.welterex.neo.account.free
import com.welterex.neo.account.selectable
import com.welterex.neo.failure.AccountFailures
import com.welterex.neo.frontend.account.presentation.action.AccountAction
import com.welterex.neo.frontend.account.presentation.mapper.PlanCardMapper
import com.welterex.neo.frontend.account.presentation.state.PlanCardUiState
import com.welterex.neo.frontend.chat.presentation.mapper.FailureMessageMapper
import com.welterex.neo.frontend.onboarding.application.service.PaymentCheckStatus
import com.welterex.neo.frontend.onboarding.domain.model.AccessPolicy
import com.welterex.neo.frontend.onboarding.domain.model.AccessStatus
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingSnapshot
import com.welterex.neo.frontend.onboarding.presentation.action.PlanStepAction
import com.welterex.neo.frontend.onboarding.presentation.state.PlanBody
import com.welterex.neo.frontend.onboarding.presentation.state.PlanStepUiState
import com.welterex.neo.frontend.onboarding.presentation.state.StepPrimary
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.toImmutableList

/**
 * Pure projection for the Plan step: a loading body, the unavailable message, the covered
 * sentence or the choose cards (featured plans first, then the rest of the catalog).
 */
object PlanStepMapper {
    /** Number of plan cards shown while the list is collapsed. */
    private const val COLLAPSED_CARDS = 2
    /**
     * Shared by every branch, so the title and Continue label stay the same whatever the access
     * status is.
     */
    private val TITLE = UiText.Resource("onboarding.plan.title")
    private val CONTINUE = UiText.Resource("onboarding.plan.continue")
    private val RETRY = UiText.Resource("onboarding.action.retry")

    /**
     * Projects the onboarding [snapshot] and the payment [check] status into the Plan step state.
     */
    fun map(snapshot: OnboardingSnapshot, check: PaymentCheckStatus, brand: String): PlanStepUiState {
        // The access status alone picks the body; the snapshot is passed on to choose because that
        // branch also needs the catalog, the account and the picked plan.
        val access = AccessPolicy.status(snapshot)
        return when (access) {
            // While access is unknown, Continue is shown but disabled, so the user cannot move
            // past the step before the account is checked.
            AccessStatus.Loading ->
                PlanStepUiState(
                    TITLE,
                    PlanBody.Loading(UiText.Resource("onboarding.plan.checkingAccount")),
                    StepPrimary(CONTINUE, PlanStepAction.Continue, enabled = false),
                )

            is AccessStatus.Unavailable ->
                PlanStepUiState(
                    TITLE,
                    PlanBody.Unavailable(FailureMessageMapper.byCategory(access.failure.category, brand)),
                    // Retry refreshes the account.
                    StepPrimary(RETRY, PlanStepAction.Account(AccountAction.RefreshAccount)),
                )

            is AccessStatus.Covered ->
                PlanStepUiState(
                    TITLE,
                    PlanBody.Covered(
                        sentence(access.paid),
                        changePlan = access.paid != null,
                    ),
                    StepPrimary(CONTINUE, PlanStepAction.Continue),
                )

            AccessStatus.NotCovered -> choose(snapshot, check, brand)
        }
    }

    /**
     * The choose branch: the primary is "Continue" without a paid pick, "Refresh" after a failed
     * payment check, otherwise "Pay <price>" (disabled and busy while the payment is being checked).
     */
    private fun choose(snapshot: OnboardingSnapshot, check: PaymentCheckStatus, brand: String): PlanStepUiState {
        // Throws IllegalStateException when the snapshot has no catalog, so this branch requires
        // one.
        val catalog = checkNotNull(snapshot.catalog)
        // Featured managed plans come first in their own order and the rest of the catalog
        // follows, with the featured ones removed so no plan appears twice. For example, featured
        // [B] and catalog [A, B, C] give [B, A, C], and non-selectable plans are then dropped.
        val plans = catalog.featuredFor(AgentKind.MANAGED)
            .let { featured -> featured + (catalog.plans - featured.toSet()) }
            .filter(Plan::selectable)
        // Used only to flag the card equal to the account's current plan.
        val current = catalog.currentPlan(snapshot.account.session, snapshot.account.details)
        // A free pick counts as no paid pick, so choosing a free plan keeps the primary on
        // Continue and shows no payment status.
        val selected = snapshot.plan?.takeUnless(Plan::free)
        val checking = check == PaymentCheckStatus.Checking
        // Only a Failed status carries a failure; every other status gives null.
        val failure = (check as? PaymentCheckStatus.Failed)?.failure
        // The order matters: without a paid pick Continue wins even after a failed check, and a
        // failure replaces Pay with Refresh.
        val primary = if (selected == null) {
            StepPrimary(CONTINUE, PlanStepAction.Continue)
        } else if (failure != null) {
            StepPrimary(UiText.Resource("onboarding.plan.refresh"), PlanStepAction.RefreshPayment)
        } else {
            StepPrimary(
                UiText.Resource("onboarding.plan.pay", listOf(selected.price.display)),
                PlanStepAction.Pay,
                enabled = !checking,
                busy = checking,
            )
        }
        // Cards follow the ordered list, and equality with current decides which one is marked as
        // the current plan.
        val cards = plans.map { plan ->
            PlanCardMapper.card(plan, plan == current, AgentKind.MANAGED)
        }
        // Without a paid pick, the first free plan in display order is shown as selected; null
        // when the list has no free plan.
        val selectedId = selected?.id ?: plans.firstOrNull(Plan::free)?.id
        return PlanStepUiState(
            title = TITLE,
            body = PlanBody.Choose(
                cards = cards.toImmutableList(),
                collapsed = collapsed(cards, selectedId).toImmutableList(),
                selectedId = selectedId,
                progress = if (selected != null && checking) {
                    // Shown only while a paid pick is being checked, naming that plan.
                    UiText.Resource("onboarding.plan.checkingPayment", listOf(selected.title))
                } else {
                    null
                },
                error = when {
                    // No failure means no error text, even while checking.
                    failure == null -> null
                    // A timed-out activation has its own message; other failures map by category.
                    failure is AccountFailures.PlanActivationTimedOut ->
                        UiText.Resource("onboarding.plan.paymentTimeout", listOf(brand))
                    else -> FailureMessageMapper.byCategory(failure.category, brand)
                },
            ),
            primary = primary,
        )
    }

    /** The first cards, with the last one swapped for the selected card when it would be hidden. */
    private fun collapsed(cards: List<PlanCardUiState>, selectedId: PlanId?): List<PlanCardUiState> {
        val visible = cards.take(COLLAPSED_CARDS)
        // A null selectedId, or one that matches no card, leaves the list as just the first cards.
        val selected = cards.firstOrNull { selectedId != null && it.id == selectedId }
        // With cards [A, B, C, D] and D selected, [A, B] becomes [A, D]; with B selected or
        // nothing selected it stays [A, B]. With fewer cards than the limit, the selected card is
        // already in the list.
        return if (selected == null || selected in visible) visible else visible.dropLast(1) + selected
    }

    /** Closed `when` over the paid-access variant. */
    private fun sentence(paid: PaidAccess?): UiText = when (paid) {
        // Covered without paid access.
        null -> UiText.Resource("onboarding.plan.coveredByToken")
        // A paid subscription: names the plan title if known, otherwise a generic sentence.
        is PaidAccess.Subscription ->
            paid.plan?.let { UiText.Resource("onboarding.plan.onPlan", listOf(it.title)) }
                ?: UiText.Resource("onboarding.plan.subscriptionActive")

        // Flex credits have no plan title to name, so a fixed sentence is used.
        PaidAccess.FlexCredits -> UiText.Resource("onboarding.plan.flexCredits")
    }
}
