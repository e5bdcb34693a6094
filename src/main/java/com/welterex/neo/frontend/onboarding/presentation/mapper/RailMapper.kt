/*
 * Builds the onboarding header and rail from the snapshot's flow: one node per StepId in enum
 * order, marked done, current and reachable from the flow. A node's id is the step's enum name,
 * which stepOf turns back into a StepId. Done steps get a short summary from doneLabel, which
 * reads the identity for the account step and the picked plan or access status for the plan step.
 * stateDescription words a node's state for accessibility from the flags set here.
 */
package com.welterex.neo.frontend.onboarding.presentation.mapper

import com.welterex.neo.account.PaidAccess
import com.welterex.neo.frontend.onboarding.domain.model.AccessPolicy
import com.welterex.neo.frontend.onboarding.domain.model.AccessStatus
import com.welterex.neo.frontend.onboarding.domain.model.Identity
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingSnapshot
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingStatus
import com.welterex.neo.frontend.onboarding.domain.model.StepId
import com.welterex.neo.frontend.onboarding.presentation.state.OnboardingUiState
import com.welterex.neo.ui.foundation.rail.RailStep
import com.welterex.neo.ui.foundation.rail.RailStepProgress
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.toImmutableList

/**
 * Pure projection: domain steps -> the vertical rail.
 *  - `doneSteps` of the flow are marked done;
 *  - `current` = where the user sits;
 *  - `reachable` = done ∪ {current}.
 */
object RailMapper {
    /**
     * Shared by the account summary and by the plan summary when access is covered without paid
     * access.
     */
    internal val OFFLINE_TOKEN = UiText.Resource("onboarding.rail.offlineToken")

    @Suppress("ktlint:standard:argument-list-wrapping")
    internal fun map(
        snapshot: OnboardingSnapshot,
        brand: String,
    ): OnboardingUiState {
        // The rail is hidden unless the flow sits on a step.
        val flow = snapshot.flow
        // Any flow status other than Step returns early with the hidden state, so no rail is
        // built.
        val current = (flow.status as? OnboardingStatus.Step)?.current ?: return OnboardingUiState.Hidden
        // Every StepId becomes a node in declaration order, so the rail's order follows the enum.
        val steps = StepId.entries.map { step ->
            val isDone = step in flow.doneSteps
            RailStep(
                id = step.name, // a technical key, decoded back by [stepOf]
                title = getTitle(step),
                subtitle = if (isDone) doneLabel(step, snapshot) else null,
                progress = if (isDone) RailStepProgress.DONE else RailStepProgress.TODO,
                current = step == current,
                clickable = isDone || step == current,
            )
        }
        // Back is turned off only on the account step.
        return OnboardingUiState.Step(
            id = current,
            header = UiText.Resource("onboarding.header", listOf(brand)),
            rail = steps.toImmutableList(),
            back = current != StepId.ACCOUNT,
        )
    }

    /** Decodes a [RailStep.id] back to a [StepId]; null — not a step. */
    fun stepOf(railId: String): StepId? = StepId.entries.firstOrNull { it.name == railId }

    /** The a11y state phrase of a rail node, from its current flag and progress. */
    fun RailStep.stateDescription(): UiText = UiText.Resource(
        when {
            // This check must come before the plain current check, or a current step that is also
            // done would read as only current.
            current && progress == RailStepProgress.DONE -> "onboarding.rail.stateCurrentDone"
            current -> "onboarding.rail.stateCurrent"
            progress == RailStepProgress.DONE -> "onboarding.rail.stateDone"
            else -> "onboarding.rail.stateTodo"
        },
    )

    /**
     * The status summary under a done step; null when there is nothing to name.
     */
    @Suppress("ktlint:standard:when-entry-bracing")
    private fun doneLabel(step: StepId, snapshot: OnboardingSnapshot): UiText? = when (step) {
        // A restored offline token has no user to name.
        StepId.ACCOUNT -> when (val identityState = snapshot.flow.identity) {
            is Identity.Account -> UiText.Raw(identityState.user.displayName)
            Identity.OfflineToken -> OFFLINE_TOKEN
            // With no identity the done account step shows no summary.
            null -> null
        }

        // A picked plan's title wins; otherwise the summary falls back to the access status. For
        // example, with no picked plan and Covered by a Subscription whose plan is null, the
        // generic subscription text is shown.
        StepId.PLAN -> snapshot.plan?.title?.let(UiText::Raw)
            ?: when (val access = AccessPolicy.status(snapshot)) {
                // The subscription plan may be missing; its title is used only when known.
                is AccessStatus.Covered -> when (val paid = access.paid) {
                    // Covered without paid access reuses the offline-token label.
                    null -> OFFLINE_TOKEN
                    is PaidAccess.Subscription -> paid.plan?.title?.let(UiText::Raw)
                        ?: UiText.Resource("onboarding.rail.subscription")

                    // Flex credits have no plan title, so a fixed label is used.
                    PaidAccess.FlexCredits -> UiText.Resource("onboarding.rail.flexCredits")
                }

                else -> UiText.Resource("onboarding.rail.free")
            }

        // CONNECT has no status summary of its own.
        StepId.CONNECT -> null
    }

    /**
     * Exhaustive when: adding a StepId will not compile until it gets a title here and a case in
     * doneLabel.
     */
    private fun getTitle(step: StepId): UiText = UiText.Resource(
        when (step) {
            StepId.ACCOUNT -> "onboarding.rail.account"
            StepId.PLAN -> "onboarding.rail.plan"
            StepId.CONNECT -> "onboarding.rail.connect"
        },
    )
}
