/*
 * Decides whether the signed-in user's current plan includes offline mode. It yields Available if
 * so, or Locked listing the titles of catalog plans that do. It returns null before sign-in
 * completes or before the plan catalog finishes loading.
 */
package com.welterex.neo.frontend.account.domain.model

import com.welterex.neo.account.AccountDetailsStatus
import com.welterex.neo.account.FeatureId
import com.welterex.neo.account.Plan
import com.welterex.neo.account.PlanCatalog
import com.welterex.neo.account.PlanCatalogStatus
import com.welterex.neo.account.SessionStatus

sealed interface OfflineGuide {

    data object Available : OfflineGuide

    data class Locked(val eligiblePlans: List<String>) : OfflineGuide

    companion object {

        // Null when signed out or the plan catalog isn't loaded.
        fun of(
            session: SessionStatus,
            details: AccountDetailsStatus,
            catalog: PlanCatalogStatus,
        ): OfflineGuide? {
            if (session !is SessionStatus.SignedIn) return null
            val loaded = (catalog as? PlanCatalogStatus.Loaded)?.catalog ?: return null
            val current = loaded.currentPlan(session, details)

            return if (current != null && FeatureId.OFFLINE_MODE in current.features) {
                Available
            } else {
                // A null current plan also lands here, so a user with no resolved plan sees every
                // offline-capable plan title, in catalog order.
                Locked(
                    eligiblePlans = loaded.plans
                        .filter { FeatureId.OFFLINE_MODE in it.features }
                        .map { it.title },
                )
            }
        }
    }
}
