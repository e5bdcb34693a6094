/*
 * Decides whether the user's access is settled, and how, from an onboarding snapshot.
 */
package com.welterex.neo.frontend.onboarding.domain.model

import com.welterex.neo.account.AccountDetails
import com.welterex.neo.account.AccountDetailsStatus
import com.welterex.neo.account.PlanCatalogStatus

public object AccessPolicy {

    public fun status(snapshot: OnboardingSnapshot): AccessStatus {
        // An offline-token identity skips the plan catalog and account details entirely and counts
        // as covered with no paid access.
        if (snapshot.flow.identity is Identity.OfflineToken) return AccessStatus.Covered(paid = null)
        // The catalog is checked before details. A loading or failed catalog wins even when
        // details have already loaded or failed.
        return when (val catalog = snapshot.account.planCatalog) {
            PlanCatalogStatus.Loading -> AccessStatus.Loading
            is PlanCatalogStatus.Failed -> AccessStatus.Unavailable(catalog.failure)
            is PlanCatalogStatus.Loaded -> when (val status = snapshot.account.details) {
                // Details that were never requested count as still loading.
                AccountDetailsStatus.NotLoaded,
                AccountDetailsStatus.Loading,
                -> AccessStatus.Loading
                is AccountDetailsStatus.Failed -> AccessStatus.Unavailable(status.failure)
                is AccountDetailsStatus.Stale -> AccessStatus.Unavailable(status.failure)
                is AccountDetailsStatus.Loaded,
                is AccountDetailsStatus.Reloading,
                -> {
                    // Reloading keeps the previous details, so access stays decided while a
                    // refresh runs.
                    val details = confirmedDetails(status)
                    val payment = if (details == null) null else catalog.catalog.paidAccess(details)
                    // A null from paidAccess, for example details matching no catalog plan, means
                    // not covered.
                    if (payment == null) AccessStatus.NotCovered else AccessStatus.Covered(payment)
                }
            }
        }
    }

    /**
     * Only Loaded and Reloading yield details. Every other state, including Stale, yields null.
     */
    public fun confirmedDetails(status: AccountDetailsStatus): AccountDetails? = when (status) {
        is AccountDetailsStatus.Loaded -> status.details
        is AccountDetailsStatus.Reloading -> status.details
        AccountDetailsStatus.NotLoaded,
        AccountDetailsStatus.Loading,
        is AccountDetailsStatus.Failed,
        is AccountDetailsStatus.Stale,
        -> null
    }
}
