/*
 * Provides a plan catalog whose status is fixed as failed with an unknown failure, so consumers
 * see the failure state and never receive catalog data.
 */
package com.welterex.neo.frontend.account.application

import com.welterex.neo.account.PlanCatalogRepository
import com.welterex.neo.account.PlanCatalogStatus
import com.welterex.neo.failure.Failure

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Plan-catalog stand-in: no catalog service is published, so the status is permanently failed. */
object UnavailablePlanCatalogRepository : PlanCatalogRepository {

    /**
     * The failure is built once, when the object is initialised, and every reader shares it.
     */
    override val status: StateFlow<PlanCatalogStatus> =
            MutableStateFlow<PlanCatalogStatus>(
                            PlanCatalogStatus.Failed(Failure.Unknown("plan catalog service not published")),
                    )
                    .asStateFlow()

    /**
     * Reload does nothing, so the status never leaves Failed.
     */
    override fun reload() = Unit
}
