/*
 * Bundles account, connectivity, flow, agent and offline-token state into one data value. The
 * derived properties store nothing and recompute from those fields on every access, so a copy()
 * with one changed field gives updated answers.
 */
package com.welterex.neo.frontend.onboarding.domain.model

import com.welterex.neo.account.ConnectivityStatus
import com.welterex.neo.account.OfflineTokenStatus
import com.welterex.neo.account.Plan
import com.welterex.neo.account.PlanCatalog
import com.welterex.neo.account.PlanCatalogStatus
import com.welterex.neo.account.SessionStatus
import com.welterex.neo.agent.maintenance.operation.AgentOperationStatus
import com.welterex.neo.failure.Failure
import com.welterex.neo.frontend.account.application.usecase.AccountMappingContext
import com.welterex.neo.frontend.account.application.usecase.AccountSnapshot
import com.welterex.neo.frontend.account.domain.model.OfflineTokenEntry
import com.welterex.neo.frontend.agent.domain.model.AgentAvailability

/** Everything the flow reads at one moment. */
data class OnboardingSnapshot(
    val account: AccountSnapshot,
    val connectivity: ConnectivityStatus,
    val flow: OnboardingState,
    val operation: AgentOperationStatus,
    val managed: AgentAvailability?,
    val entry: OfflineTokenEntry,
    val context: AccountMappingContext,
    /** Why setup failed, if it did. */
    val setupFailure: Failure? = null,
) {
    /** The plan catalog, but only once it has loaded. */
    val catalog: PlanCatalog?
        get() = (account.planCatalog as? PlanCatalogStatus.Loaded)?.catalog

    /** The plan the user chose, resolved against the loaded catalog. */
    val plan: Plan?
        get() = catalog?.plans?.firstOrNull { it.id == flow.plan }

    val offline: Boolean get() = connectivity == ConnectivityStatus.Offline
    /**
     * Gives the session narrowed to SignedIn, or null for any other session status.
     */
    val signedIn: SessionStatus.SignedIn? get() = account.session as? SessionStatus.SignedIn
    /**
     * False both when the account has no offline entry and when its token is in any status other
     * than Valid.
     */
    val validOfflineToken: Boolean get() = account.offline?.token is OfflineTokenStatus.Valid
    /**
     * True only when managed is present and reports both installed and configured; a null managed
     * counts as not ready.
     */
    val agentReady: Boolean get() = managed?.run { installed && configured } ?: false
}
