/*
 * Decides whether a feature is granted by reading the current values of the catalog, session,
 * account-details and offline-token flows, with no I/O. Every call re-reads them, so answers
 * follow the latest emitted state.
 */
package com.welterex.neo.account.core.access

import com.welterex.neo.account.AccountDetailsStatus
import com.welterex.neo.account.FeatureAccessProvider
import com.welterex.neo.account.FeatureId
import com.welterex.neo.account.OfflineTokenStatus
import com.welterex.neo.account.PlanCatalogStatus
import com.welterex.neo.account.PlanPolicy
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.account.detailsOrNull
import kotlinx.coroutines.flow.StateFlow

/**
 * The single source of truth for what the current account state grants. Reads the
 * cached catalog + account details + session + offline status; performs no I/O.
 * Account-gated features call [isFeatureEnabled] rather than holding a `Plan`
 * reference or string-comparing tier names. If a plan no longer grants a feature,
 * the next account-details update flips this check.
 */
class PlanFeatureAccessProvider(
    private val policy: PlanPolicy,
    private val catalog: StateFlow<PlanCatalogStatus>,
    private val session: StateFlow<SessionStatus>,
    private val details: StateFlow<AccountDetailsStatus>,
    private val offline: StateFlow<OfflineTokenStatus>,
) : FeatureAccessProvider {

    override fun isFeatureEnabled(feature: FeatureId): Boolean = when (feature) {
        // Offline mode ignores session and plan and is granted only while the offline token status
        // is Valid.
        FeatureId.OFFLINE_MODE -> offline.value is OfflineTokenStatus.Valid
        else -> feature in grantsNow()
    }

    /**
     * SigningIn counts as signed out, so a sign-in still in progress grants only the policy's
     * signed-out features.
     */
    private fun grantsNow(): Set<FeatureId> = when (session.value) {
        is SessionStatus.SignedOut, is SessionStatus.SigningIn -> policy.signedOut.features
        is SessionStatus.SignedIn -> planGrants()
    }

    private fun planGrants(): Set<FeatureId> {
        // A signed-in user gets nothing until the catalog is Loaded, the details yield a plan id,
        // and the catalog knows that plan; any missing step gives the empty set.
        val cat = (catalog.value as? PlanCatalogStatus.Loaded)?.catalog ?: return emptySet()
        val planId = details.value.detailsOrNull()?.planId ?: return emptySet()
        return cat.planFor(planId)?.features ?: emptySet()
    }
}
