/*
 * Maps the onboarding state, the current plan catalog and the account details to a telemetry plan
 * kind, matching the classifier shape OnboardingTelemetry takes. Checks run in a fixed order:
 * offline identity first, then a loaded catalog, then confirmed details, then the paid access the
 * catalog derives from those details.
 */
package com.welterex.neo.frontend.onboarding.infrastructure

import com.welterex.neo.account.AccountDetailsRepository
import com.welterex.neo.account.PaidAccess
import com.welterex.neo.account.PlanCatalogRepository
import com.welterex.neo.account.PlanCatalogStatus
import com.welterex.neo.account.SubscriptionStatus
import com.welterex.neo.frontend.onboarding.domain.model.AccessPolicy
import com.welterex.neo.frontend.onboarding.domain.model.Identity
import com.welterex.neo.frontend.onboarding.domain.model.OnboardingState

/**
 * Computes the best-effort plan classification for onboarding telemetry from the current
 * plan catalog and account details. Returns `null` when no classification can be made
 * (catalog not loaded, details not confirmed, or no paid access while a plan is set).
 *
 * Reads only the current value of the account-details / plan-catalog states (no flow
 * collection).
 */
class OnboardingTelemetryMetadataProvider(
    private val planCatalog: PlanCatalogRepository,
    private val accountDetails: AccountDetailsRepository,
) {
    @Suppress("ReturnCount")
    fun planKind(state: OnboardingState): OnboardingPlanKind? {
        // An offline-token identity has no account -> no plan.
        if (state.identity == Identity.OfflineToken) return OnboardingPlanKind.NONE

        // The offline check comes before any catalog read, so NONE is returned even when nothing
        // is loaded.
        val catalog = (planCatalog.status.value as? PlanCatalogStatus.Loaded)?.catalog
            ?: return null // plan catalog not loaded yet

        // Only confirmed account details can be classified.
        val details = AccessPolicy.confirmedDetails(accountDetails.status.value) ?: return null

        return when (val paid = catalog.paidAccess(details)) {
            // A chosen plan with no paid access yet is left unclassified rather than reported as
            // free.
            null -> if (state.plan != null) {
                null
            } else {
                OnboardingPlanKind.FREE
            }
            is PaidAccess.Subscription ->
                if (details.subscription?.status == SubscriptionStatus.TRIAL) {
                    OnboardingPlanKind.TRIAL
                } else {
                    OnboardingPlanKind.PAID
                }
            PaidAccess.FlexCredits -> OnboardingPlanKind.PAID
        }
    }
}
